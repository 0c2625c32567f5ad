package com.nordario.hi.android;

import android.view.View;

class ClearAvatarClickListener implements View.OnClickListener {
	final SettingsActivity activity;

	ClearAvatarClickListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(View v) {
		 activity.showAvatarChooser();
	}
}
