/*
 * Closes the settings screen's error dialog by dismissing only the dialog passed to the click.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class ErrorDialogListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	ErrorDialogListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
