/*
 * Listener for the OK button of AvatarClearTask's failure alert; a click only dismisses that
 * alert.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class ClearFailDialogListener implements DialogInterface.OnClickListener {
	final AvatarClearTask clearTask;

	ClearFailDialogListener(AvatarClearTask clearTask) {
		 this.clearTask = clearTask;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
