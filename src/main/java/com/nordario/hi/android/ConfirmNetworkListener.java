package com.nordario.hi.android;

import android.content.DialogInterface;

class ConfirmNetworkListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	ConfirmNetworkListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.dismissDialog();
		this.activity.gameApp.tryConnect();
	}

}
