/*
 * Opens the settings activity's avatar chooser dialog whenever the view it is set on is tapped.
 */
package com.nordario.hi.android;

import android.view.View;

class AvatarClickListener implements View.OnClickListener {
	final SettingsActivity activity;

	AvatarClickListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(View v) {
		 activity.showAvatarChooser();
	}
}
