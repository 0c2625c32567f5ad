/*
 * Loads the saved settings avatar image off the main thread and shows it in the settings
 * activity's avatar view. The background step returns null when the file is missing, and the
 * main-thread step then leaves the current image in place.
 */
package com.nordario.hi.android;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.File;

class LoadAvatarTask extends AsyncTask<Void, Integer, BitmapDrawable> {

    final SettingsActivity activity;

    private File avatarFile;

    LoadAvatarTask(SettingsActivity activity) {
        this.activity = activity;
        // The path is fixed at construction and matches the name UploadAvatarTask writes its
        // density-scaled copy under.
        this.avatarFile = new File(this.activity.getFilesDir(), "avatar_setting.png");
    }

    protected BitmapDrawable loadAvatar(Void... params) {
        BitmapDrawable avatar = null;
        if (avatarFile.exists()) {
            avatar = new BitmapDrawable(activity.getResources(), avatarFile.getAbsolutePath());
        }
        return avatar;
    }

    protected void showAvatar(BitmapDrawable result) {
        super.onPostExecute(result);
        if (result != null) {
            activity.avatarView.setImageDrawable(result);
        }
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        return loadAvatar(params);
    }

    @Override
    protected void onPostExecute(BitmapDrawable result) {
        showAvatar(result);
    }

}
