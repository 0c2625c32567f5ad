/*
 * Background task that gets the bitmap for a FeatureImage, either from a cache file on external
 * storage or by download, with a 3 second pause after each failed try and at most six tries. With
 * no URL set it picks a sun or moon default by hour; with a URL it uses one cache file and
 * downloads again when the URL differs from the one saved in the profile. On success it saves a
 * new URL to the profile, writes downloaded images to the cache and sets loaded.
 */
package com.nordario.hi.android.game.render;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.nordario.hi.android.util.FileNetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

class FeatureImageLoader implements Runnable {

    final FeatureImage feature;

    FeatureImageLoader(FeatureImage feature) {
        this.feature = feature;
    }

    public void run() {
        // failCount 0 through 5 allow a try, so at most six; enabled and loaded are read again
        // before each pass.
        while (feature.enabled && !feature.loaded && feature.failCount <= 5) {
            if (!FileNetUtil.isStorageReady()) {
                // No external storage: stop without counting a failure.
                break;
            }

            // Ensure file dir exists.
            FileNetUtil.createDir("/tadpole/");

            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            boolean useDefaultRes = feature.url == null || feature.url.length() == 0;
            String url = null;
            String filePath = null;
            if (useDefaultRes) {
                // Hours 7 through 18 pick the sun image; 0 to 6 and 19 to 23 pick the moon.
                if (currentHour > 6 && currentHour < 19) {
                    url = "http://images.example/static/images/feature_sun.png";
                    filePath = "/tadpole/feature_sun.png";
                } else {
                    url = "http://images.example/static/images/feature_moon.png";
                    filePath = "/tadpole/feature_moon.png";
                }
            } else {
                url = feature.url;
                filePath = "/tadpole/feature.png";
            }
            File file = new File(Environment.getExternalStorageDirectory(), filePath);

            // Check cached file.
            boolean shouldDownload = !file.exists() || !useDefaultRes && !url.equals(feature.profile.getFeatureImageUrl());
            byte[] bytes = null;
            if (!shouldDownload) {
                FileInputStream inStream = null;
                try {
                    inStream = new FileInputStream(file);
                    bytes = FileNetUtil.readBytes(inStream);
                } catch (IOException e) {
                    Log.w("FeatureImage", e);
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            Log.w("FeatureImage", e);
                        }
                    }
                }
            } else {
                try {
                    bytes = FileNetUtil.downloadBytes(url);
                } catch (Exception e) {
                    Log.w("FeatureImage", e);
                }
            }

            // Decode bitmap.
            feature.bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            // A failed read or download, or bytes that are no image, count a failure, then wait 3
            // seconds before retrying.
            if (feature.bitmap == null) {
                feature.failCount++;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Log.w("FeatureImage", e);
                }
                continue;
            }

            // Internet resource.
            if (!useDefaultRes && !url.equals(feature.profile.getFeatureImageUrl())) {
                feature.profile.setFeatureImageUrl(url);
                feature.profile.save();
            }

            // Save cache file.
            if (shouldDownload) {
                try {
                    FileNetUtil.saveBitmap(feature.bitmap, file);
                } catch (IOException e) {
                    Log.w("FeatureImage", e); // Ignore file save failed.
                }
            }

            // Loaded completely.
            feature.loaded = true;
            break;
        }

    }

}
