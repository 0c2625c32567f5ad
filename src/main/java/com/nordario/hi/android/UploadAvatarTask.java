/*
 * Uploads a chosen avatar image as multipart form data off the main thread, then saves two scaled
 * copies locally and reloads the settings avatar. onPreExecute shows a progress dialog whose
 * Cancel button sets the volatile cancelled flag. postMultipart checks that flag between 2048-byte
 * chunks and again before reading the response. The source image is deleted through the activity
 * whether or not the upload worked. On failure an alert is shown instead of reloading the avatar.
 */
package com.nordario.hi.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

class UploadAvatarTask extends AsyncTask<File, Integer, Boolean> {

    final SettingsActivity activity;

    /**
     * Written on the main thread by UploadCancelListener and read by the upload loop on the
     * background thread; volatile makes the write visible there.
     */
    volatile boolean cancelled = false;

    private String uploadUrl;

    ProgressDialog progressDialog;

    UploadAvatarTask(SettingsActivity context) {
        this.activity = context;
        this.uploadUrl = "http://game.example/setting/api/avatar/upload/"
                + this.activity.profileStore.getUserKey() + "/" + this.activity.profileStore.getUserKeyHash();
        this.progressDialog = new ProgressDialog(activity);
    }

    private void resizeAndSave(File rawImgFile, int targetWidth, String fileName, boolean useDensity) {
        Bitmap rawBmp = BitmapFactory.decodeFile(rawImgFile.getAbsolutePath());
        float scale = 0;
        int rawWidth = rawBmp.getWidth();
        if (useDensity) {
            scale = (targetWidth * activity.profileStore.getDensity()) / rawWidth;
        } else {
            // The float cast avoids integer division: a target of 36 on a 72-pixel-wide image
            // gives 0.5 rather than 0.
            scale = (float) (targetWidth) / rawWidth;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Copies a rawWidth-square region from the top-left corner, scaled on both axes; for
        // example, a 72-wide image at 0.5 yields 36 by 36.
        Bitmap targetBmp = Bitmap.createBitmap(rawBmp, 0, 0, rawWidth, rawWidth, matrix, true);
        File targetFile = new File(this.activity.getFilesDir(), fileName);
        this.activity.saveBitmap(targetBmp, targetFile);
        activity.recycleBitmap(rawBmp);
        activity.recycleBitmap(targetBmp);
    }

    protected Boolean upload(File... params) {
        Boolean result = false;
        // Only the first file is used; null or empty input returns false and deletes nothing.
        if (params != null && params.length != 0) {
            File img = params[0];
            try {
                result = postMultipart(this.uploadUrl, "avatar_file", img);
            } catch (Exception e) {
                Log.w("Settings", e);
            }
            if (result) {
                // The density-scaled copy uses the name LoadAvatarTask reads; the second copy
                // keeps a plain 36-pixel width.
                resizeAndSave(img, 40, "avatar_setting.png", true);
                resizeAndSave(img, 36, "avatar.png", false);
            }
            // The source file is deleted after both resizes, because they decode it again.
            activity.deleteFile(img);
        }
        return result;
    }

    protected void onUploadResult(Boolean result) {
        super.onPostExecute(result);
        // The progress dialog is dismissed first, so the alert or the reloaded avatar is not
        // hidden behind it.
        progressDialog.dismiss();
        if (Boolean.TRUE.equals(result)) {
            new LoadAvatarTask(this.activity).execute();
        } else {
            new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_upload_fail).setMessage(R.string.dialog_msg_upload_fail)
                    .show();
        }
    }

    /**
     * Posts the file as a multipart/form-data request; returns true on HTTP 200.
     * Returns false without reading the response once the upload was cancelled.
     */
    public boolean postMultipart(String actionUrl, String inputName, File targetFile) throws IOException {
        // A random UUID boundary keeps the delimiter from plausibly appearing inside the image
        // bytes.
        String BOUNDARY = UUID.randomUUID().toString();
        boolean result = false;
        DataOutputStream ds = null;
        FileInputStream fStream = null;
        HttpURLConnection urlConn = (HttpURLConnection) new URL(actionUrl).openConnection();
        urlConn.setConnectTimeout(5000);
        urlConn.setReadTimeout(30000);
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("connection", "keep-alive");
        urlConn.setRequestProperty("Charset", "UTF-8");
        urlConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);
        try {
            ds = new DataOutputStream(urlConn.getOutputStream());
            // The part header holds the opening boundary line, a Content-Disposition naming the
            // field and file, the content type, then a blank line before the raw bytes.
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(inputName)
                    .append("\"; filename=\"").append(targetFile.getName()).append("\"\r\n");
            sb.append("Content-Type: application/octet-stream; charset=UTF-8").append("\r\n").append("\r\n");
            ds.write(sb.toString().getBytes());
            fStream = new FileInputStream(targetFile);
            int bufferSize = 2048;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            // The flag is checked before each read, so after Cancel at most the chunk being
            // written still goes out.
            while (!this.cancelled && ((length = fStream.read(buffer)) != -1)) {
                ds.write(buffer, 0, length);
            }
            // A cancelled upload returns before the closing boundary is written; the finally block
            // still closes both streams.
            if (this.cancelled) {
                urlConn.disconnect();
                return false;
            }
            // A CRLF ends the file data, and the boundary with two trailing dashes terminates the
            // multipart body.
            ds.write("\r\n".getBytes());
            ds.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());
            ds.flush();
        } catch (IOException e) {
            Log.w("Settings", e);
        } finally {
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (IOException e) {
                    Log.w("Settings", e);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException e) {
                    Log.w("Settings", e);
                }
            }
        }
        // Reading the response code waits for the server's reply, which is skipped once the flag
        // is set.
        if (!this.cancelled) {
            int responseCode = urlConn.getResponseCode();
            Log.d("Settings", "Post: response code:" + responseCode);
            result = responseCode == 200;
        }
        urlConn.disconnect();
        return result;
    }

    @Override
    protected Boolean doInBackground(File... params) {
        return upload(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.cancelled = true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onUploadResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setTitle(R.string.dialog_confirm_title_uploading);
        progressDialog.setMessage(this.activity.getText(R.string.dialog_confirm_msg_uploading));
        // The neutral button hands cancellation to UploadCancelListener; the dialog is visible
        // before doInBackground starts.
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                this.activity.getText(R.string.btn_cancel), new UploadCancelListener(this));
        progressDialog.show();
    }

}
