/*
 * Retry button of the profile sync failure dialog: it starts another upload through the task's
 * activity, then dismisses the dialog.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class SaveOnClickListener implements DialogInterface.OnClickListener {

	final UpdateProfileTask task;

	SaveOnClickListener(UpdateProfileTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.activity.uploadProfile();
		dialog.dismiss();
	}

}
