/*
 * Sends the edited nick, gender and avatar-display flag to the profile server as a form POST off
 * the main thread, then reacts to the status code. onPreExecute shows a progress dialog,
 * doInBackground posts the three strings, and onPostExecute updates the activity and profile store
 * before showing a result dialog. A 200 saves everything. A 412 saves all but the nick and flags
 * the nick field. Any other code offers a retry, which starts a new upload through the activity.
 */
package com.nordario.hi.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class UpdateProfileTask extends AsyncTask<String, Integer, Integer> {

	final SettingsActivity activity;

	/**
	 * Built once from the profile store's user key and its hash, so a key change needs a new task.
	 */
	private String updateUrl;

	/**
	 * Shown before the request and dismissed after every outcome, including failures.
	 */
	ProgressDialog progressDialog;

	UpdateProfileTask(SettingsActivity context) {
		this.activity = context;
		this.updateUrl = "http://game.example/setting/api/update/"
				+ this.activity.profileStore.getUserKey() + "/" + this.activity.profileStore.getUserKeyHash();
		this.progressDialog = new ProgressDialog(activity);
	}

	/**
	 * Expects nick, gender and show_avatar; returns the HTTP status code, or 400 on failure.
	 */
	protected Integer postProfile(String... params) {
		// 400 doubles as the result for a wrong argument count and for any exception, so callers
		// see a single failure code.
		int responseCode = 400;
		// Any length other than three skips the network entirely; for example, two params return
		// 400 at once.
		if (params != null && params.length == 3) {
			HttpPost httpPost = new HttpPost(this.updateUrl);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("nick", params[0]));
			formparams.add(new BasicNameValuePair("gender", params[1]));
			formparams.add(new BasicNameValuePair("show_avatar", params[2]));
			HttpParams httpParams = new BasicHttpParams();
			// Connect and read waits are both capped at 5 seconds; a timeout surfaces as an
			// exception and becomes 400.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
				DefaultHttpClient client = new DefaultHttpClient(httpParams);
				HttpResponse response = client.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				responseCode = statusLine.getStatusCode();
				if (responseCode == 200) {
					// Only a 200 response has its body consumed; for any returned status the
					// connection manager is then shut down.
					response.getEntity().consumeContent();
				}
				client.getConnectionManager().shutdown();
			} catch (ClientProtocolException e) {
				Log.w("Settings", e);
				responseCode = 400;
			} catch (IOException e) {
				Log.w("Settings", e);
				responseCode = 400;
			} catch (Exception e) {
				Log.w("Settings", e);
				responseCode = 400;
			}
		}
		return responseCode;
	}

	protected void onUpdateResult(Integer result) {
		super.onPostExecute(result);
		switch (result) {
		case 200:
			// Edits become the saved values only after the server accepted them, and then they are
			// persisted.
			this.activity.savedNick = this.activity.getNickText();
			this.activity.savedGender = this.activity.gender;
			this.activity.savedDisplay = this.activity.display;
			this.activity.saveNick();
			this.activity.saveGender();
			this.activity.saveDisplay();
			this.activity.profileStore.save();
			new AlertDialog.Builder(this.activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_title_sync_success)
					.setMessage(R.string.dialog_msg_sync_success)
					.show();
			break;
		case 412:
			// The nick was rejected; the other settings were still saved
			this.activity.nickEdit.setError(this.activity
					.getText(R.string.edit_text_nick_error_keyword));
			this.activity.savedGender = this.activity.gender;
			this.activity.savedDisplay = this.activity.display;
			this.activity.saveGender();
			this.activity.saveDisplay();
			this.activity.profileStore.save();
			new AlertDialog.Builder(this.activity)
					.setTitle(this.activity.getString(R.string.exit_confirm_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_title_sync_done)
					.setMessage(R.string.dialog_msg_sync_done)
					.setPositiveButton(
							this.activity.getString(R.string.btn_yes),
							new DismissOnClickListener(this)).show();
			break;
		default:
			// Every other code, including the 400 from a failed or malformed request, lands here.
			new AlertDialog.Builder(this.activity)
					.setTitle(this.activity.getString(R.string.exit_confirm_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_title_sync_fail)
					.setMessage(R.string.dialog_msg_sync_fail)
					.setPositiveButton(
							this.activity.getString(R.string.btn_yes),
							new SaveOnClickListener(this))
					.setNegativeButton(
							this.activity.getString(R.string.btn_cancel),
							new CancelOnClickListener(this)).show();
			break;
		}
		// The progress dialog is dismissed after the result dialog is built, for every outcome.
		progressDialog.dismiss();
	}

	@Override
	protected Integer doInBackground(String... params) {
		return postProfile(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onUpdateResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the main thread before doInBackground, so the dialog is visible for the whole
		// request.
		progressDialog.setTitle(this.activity.getText(R.string.dialog_title_syncing));
		progressDialog.setMessage(this.activity
				.getText(R.string.dialog_msg_syncing));
		progressDialog.show();
	}

}
