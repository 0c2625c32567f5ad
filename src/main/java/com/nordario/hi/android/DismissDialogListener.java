/*
 * On any button click, dismisses the dialog it is attached to and does nothing more.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	DismissDialogListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
