/*
 * Static helpers for external storage and plain HTTP: check the storage state, make a folder under
 * its root, read a stream fully, fetch a URL's body and write a bitmap as PNG. downloadBytes
 * builds on readBytes. The methods share no state, and each closes only the streams and
 * connections it opened itself.
 */
package com.nordario.hi.android.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Files on external storage and plain HTTP downloads.
 */
public class FileNetUtil {

	/**
	 * External storage is mounted and writable.
	 */
	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the folder, given from the root of external storage, if it is not there yet.
	 */
	public static void createDir(String dir) {
		File file = new File(Environment.getExternalStorageDirectory(), dir);
		// mkdirs runs only when the folder is missing, and a failure is only logged, so callers
		// get no signal of it.
		if (!file.exists() && !file.mkdirs()) {
			Log.w("FileNetUtil", "create dir fail:" + file.getAbsolutePath());
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int length;
		// read returns -1 at end of stream. Only the first length bytes of each pass are copied,
		// because a short read leaves old bytes in the rest of the buffer.
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	/**
	 * GETs the URL; returns the body, or null when the answer is not 200.
	 */
	public static byte[] downloadBytes(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are 5000 ms, so a host that does not answer ends in an IOException after
		// about five seconds instead of hanging.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			// Any other status gives null, whether 404 or 500, while connection errors still
			// throw.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return readBytes(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Writes the bitmap to the file as PNG.
	 */
	public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
