/*
 * Asks the server, with an HTTP GET whose path carries the profile's user key and key hash, to
 * clear the user's avatar, then updates the screen to match. onPreExecute shows the progress
 * dialog, doInBackground sends the request off the UI thread with 5-second connect and read
 * timeouts, and onPostExecute dismisses that same dialog before either deleting both local avatar
 * images and showing the default drawable, or showing a failure alert whose OK button uses
 * ClearFailDialogListener.
 */
package com.nordario.hi.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

class AvatarClearTask extends AsyncTask<Void, Void, Boolean> {
	final SettingsActivity activity;
	private String clearUrl;
	ProgressDialog progressDialog;

	AvatarClearTask(SettingsActivity activity) {
		super();
		 this.activity = activity;
		// Key and hash are read once, so the activity's profileStore must hold them before the
		// task is built; later changes are not seen by this task.
		clearUrl =  "http://game.example/setting/api/avatar/clear/"
				+ activity.profileStore.getUserKey() + "/" + activity.profileStore.getUserKeyHash();
		progressDialog = new ProgressDialog(activity);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Starts true and turns false on any non-200 status or any exception, so a timeout or an
		// unreachable host also ends in the failure alert.
		boolean result = true;
		// set http parameters
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpGet get = new HttpGet(clearUrl);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				HttpEntity responseEntity = response.getEntity();
				// The body is drained unread; success rests on the status code alone.
				responseEntity.consumeContent();
			} else {
				result = false;
			}
		} catch (Exception e) {
			Log.w("Settings", e);
			result = false;
		}
		return result;

	}

	@Override
	protected void onPostExecute(Boolean clearResult) {
		super.onPostExecute(clearResult);
		// A null result counts as failure here.
		if (Boolean.TRUE.equals(clearResult)) {
			File avatarFile = new File(activity.getFilesDir(), "avatar.png");
			activity.deleteFile(avatarFile);
			avatarFile = new File(activity.getFilesDir(),
					"avatar_setting.png");
			activity.deleteFile(avatarFile);
			activity.avatarView.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.avatar_default));
			progressDialog.dismiss();
		} else {
			progressDialog.dismiss();
			AlertDialog.Builder failDialog = new AlertDialog.Builder(activity);
			failDialog.setTitle(activity.getString(R.string.exit_confirm_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_title_clear_fail)
					.setMessage(R.string.dialog_msg_clear_fail)
					.setPositiveButton(activity.getString(R.string.btn_ok),
							new ClearFailDialogListener(this))
					.show();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setTitle(R.string.dialog_title_clearing);
		progressDialog.setMessage(activity.getText(R.string.dialog_msg_clearing));
		progressDialog.show();

	}
}
