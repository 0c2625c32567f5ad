/*
 * Main-thread handler that turns connection status messages into dialogs on the game activity.
 * Each message code picks one dialog: cellular confirmation, waiting for network, connecting, or
 * connect failure. Code 21 instead asks the activity to dismiss its dialog, and unknown codes are
 * ignored. Nothing happens while the activity has no game app, so messages arriving before it
 * exists or after it is cleared are dropped.
 */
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
		if (this.activity.gameApp != null) {
			switch (msg.what) {
			case 31:
				Log.d("GameApp", "cellular network, show confirm dialog ... ");
				activity.showDialog(this.activity.cellularDialog);
				break;
			case 32:
				Log.d("GameApp", "No network, show waiting network dialog ... ");
				activity.showDialog(this.activity.networkDialog);
				break;
			case 20:
				Log.d("GameApp", "Connecting, show connecting dialog ... ");
				Log.d("GameApp", "mConnectWaitingDialog.isShowing()=" + 
						this.activity.connectingDialog.isShowing());
				// The connecting dialog appears only while the game runs and is not yet connected,
				// so a late message cannot cover a live session.
				if (this.activity.gameApp.isRunning() && !this.activity.gameApp.isConnected()) {
					activity.showDialog(this.activity.connectingDialog);
				}
				break;
			case 21:
				Log.d("GameApp", "Connected, hide connecting dialog ... ");
				this.activity.dismissDialog();
				break;
			case -21:
				if (this.activity.gameApp.isRunning()) {
					activity.showDialog(this.activity.connectFailDialog);
				}
				break;
			default:
				break;
			}
		}
	}

}
