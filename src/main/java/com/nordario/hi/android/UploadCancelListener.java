/*
 * Cancel button of the upload progress dialog: it sets the flag the upload loop polls, requests
 * cancellation without interrupting the thread, then dismisses the dialog.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

class UploadCancelListener implements DialogInterface.OnClickListener {

	final UploadAvatarTask task;

	UploadCancelListener(UploadAvatarTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		task.cancelled = true;
		task.cancel(false);
		dialog.dismiss();
	}

}
