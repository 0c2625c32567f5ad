package com.nordario.hi.android;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class GameHandler extends Handler {
	

	final GameActivity activity;

	GameHandler(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (this.activity.gameClient != null) {
			switch (msg.what) {
			case 31:
				Log.d("GameApp", "cellular network, show confirm dialog ... ");
				activity.displayDialog(this.activity.cellularConfirmDialog);
				break;
			case 32:
				Log.d("GameApp", "No network, show waiting network dialog ... ");
				activity.displayDialog(this.activity.waitingNetworkDialog);
				break;
			case 20:
				Log.d("GameApp", "Connecting, show connecting dialog ... ");
				Log.d("GameApp", "mConnectWaitingDialog.isShowing()=" + 
						this.activity.connectWaitingDialog.isShowing());
				if (this.activity.gameClient.isStarted() && !this.activity.gameClient.isConnected()) {
					activity.displayDialog(this.activity.connectWaitingDialog);
				}
				break;
			case 21:
				Log.d("GameApp", "Connected, hide connecting dialog ... ");
				this.activity.hideDialog();
				break;
			case -21:
				if (this.activity.gameClient.isStarted()) {
					activity.displayDialog(this.activity.disconnectedDialog);
				}
				break;
			default:
				break;
			}
		}
	}

}
