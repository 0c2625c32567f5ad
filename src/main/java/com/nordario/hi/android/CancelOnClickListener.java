/*
 * Negative button of the profile sync failure dialog built by UpdateProfileTask; it only dismisses
 * the dialog and never uses the task.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {

	final UpdateProfileTask task;

	CancelOnClickListener(UpdateProfileTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
