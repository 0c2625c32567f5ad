package com.nordario.hi.android;

import android.content.DialogInterface;

class CloseDialogListener2 implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	CloseDialogListener2(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
