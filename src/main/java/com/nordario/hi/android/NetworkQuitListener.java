/*
 * Quits from the no-network dialog: dismisses the activity's dialog, then finishes the game
 * activity, as quitOnCellularOrNoNetworkFinishes checks.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class NetworkQuitListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	NetworkQuitListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.dismissDialog();
		this.activity.finishActivity();
	}

}
