/*
 * Routes a tap in the avatar chooser list by index. Item 0 opens the gallery picker and item 1 the
 * camera, and each result comes back to the settings activity's onActivityResult under request
 * code 0 or 1. Any other index clears the avatar at once.
 */
package com.nordario.hi.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

class AvatarChooserListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	AvatarChooserListener(SettingsActivity activity) {
		 this.activity = activity;
	 }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0: {
			// Pick from the gallery; onActivityResult reads the path with request code 0.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			activity.startActivityForResult(intent, 0);
			break;
		}
		case 1: {
			// The photo goes to the fixed file that onActivityResult reads with request code 1.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					Environment.getExternalStorageDirectory(), "/tadpole/avatar_temp_photo.jpg")));
			activity.startActivityForResult(intent, 1);
			break;
		}
		// Any index besides 0 and 1 lands here, such as 2 in clearDropsAvatarOrSaysItFailed, and
		// clears without starting an activity.
		default:
			activity.clearAvatar();
			break;
		}
	}
}
