/*
 * Save button click handler that starts a profile upload through the settings activity, with no
 * dialog involved.
 */
package com.nordario.hi.android;

import android.view.View;

class SettingsSaveClickListener implements View.OnClickListener {
	

	final SettingsActivity activity;

	SettingsSaveClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.uploadProfile();
	}

}
