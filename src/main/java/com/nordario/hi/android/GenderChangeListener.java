/*
 * Maps the checked radio button of the gender group to the activity's gender string: male, female,
 * or unknown for any other id, including -1 when the group is cleared.
 */
package com.nordario.hi.android;

import android.widget.RadioGroup;

class GenderChangeListener implements RadioGroup.OnCheckedChangeListener {
	

	final SettingsActivity activity;

	GenderChangeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.genderMale:
			this.activity.gender = "male";
			break;
		case R.id.genderFemale:
			this.activity.gender = "female";
			break;
		default:
			this.activity.gender = "unknown";
			break;
		}
	}

}
