/*
 * Sets the activity's display field from the radio group: displayShow gives "yes"; any other id,
 * including -1 on a cleared group, gives "no".
 */
package com.nordario.hi.android;

import android.widget.RadioGroup;

class SettingsDisplayListener implements RadioGroup.OnCheckedChangeListener {
	final SettingsActivity activity;
	SettingsDisplayListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.displayShow) {
			activity.display = "yes";
		} else {
			activity.display = "no";
		}
	}
}
