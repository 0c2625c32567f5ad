/*
 * Dialog button handler that only dismisses its own dialog; the activity it holds is never read.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
	

	final GameActivity activity;

	CloseDialogListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
