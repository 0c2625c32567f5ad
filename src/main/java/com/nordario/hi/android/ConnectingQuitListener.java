/*
 * Quits while the connecting dialog is up: dismisses the activity's dialog first and then finishes
 * the game activity.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class ConnectingQuitListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	ConnectingQuitListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.dismissDialog();
		this.activity.finishActivity();
	}

}
