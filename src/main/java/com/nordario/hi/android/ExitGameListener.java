/*
 * Exit confirmation handler: it stops the game through the app object first, then finishes the
 * activity so the screen closes.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class ExitGameListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	ExitGameListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.gameApp.stopGame();
		this.activity.finish();
	}

}
