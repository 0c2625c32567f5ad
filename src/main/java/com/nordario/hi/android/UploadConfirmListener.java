/*
 * On confirming, starts an UploadAvatarTask for the settings activity on the file fixed when the
 * listener was built, then dismisses the confirm dialog.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;

import java.io.File;

class UploadConfirmListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;
	final File avatarFile;

	UploadConfirmListener(SettingsActivity activity, File avatarFile) {
		 this.activity = activity;
		 this.avatarFile = avatarFile;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		UploadAvatarTask uploadImageTask = new UploadAvatarTask(activity); 
		uploadImageTask.execute(this.avatarFile);  
		dialog.dismiss();
	}
}
