/*
 * Dismisses the dialog it belongs to on any button click; the button id is ignored.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	CancelDialogListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
