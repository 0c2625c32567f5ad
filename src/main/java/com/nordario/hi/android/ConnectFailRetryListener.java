/*
 * Retries from the connect-failure dialog: dismisses the dialog first, then asks the activity's
 * gameApp to try connecting again.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class ConnectFailRetryListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	ConnectFailRetryListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.dismissDialog();
		this.activity.gameApp.tryConnect();
	}

}
