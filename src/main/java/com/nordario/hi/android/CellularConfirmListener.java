/*
 * Confirms use of the cellular network: stores the remember-choice checkbox state on the game
 * view, closes the current dialog through the activity, then retries the connection.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class CellularConfirmListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	CellularConfirmListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.gameView.setUseCellularNetwork(this.activity.rememberChoice.isChecked());
		this.activity.dismissDialog();
		this.activity.gameApp.tryConnect();
	}

}
