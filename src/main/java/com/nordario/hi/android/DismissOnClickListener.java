/*
 * Positive button of the rejected-nick dialog built by UpdateProfileTask; it only dismisses the
 * dialog and ignores the task.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {

	final UpdateProfileTask task;

	DismissOnClickListener(UpdateProfileTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
