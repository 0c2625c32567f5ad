/*
 * Dialog button that uploads the profile through the settings activity and then dismisses the
 * dialog.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class SettingsApplyListener implements DialogInterface.OnClickListener {
	

	final SettingsActivity activity;

	SettingsApplyListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.uploadProfile();
		dialog.dismiss();
	}

}
