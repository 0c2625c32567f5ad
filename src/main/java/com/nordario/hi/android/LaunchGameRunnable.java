/*
 * Delayed splash action: it makes sure the /tadpole/ directory exists, starts the game activity,
 * then finishes the splash so Back does not return to it.
 */
package com.nordario.hi.android;

import android.content.Intent;

import com.nordario.hi.android.util.FileNetUtil;

class LaunchGameRunnable implements Runnable {

	final SplashActivity activity;

	LaunchGameRunnable(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		FileNetUtil.createDir("/tadpole/");
		Intent intent = new Intent(this.activity, GameActivity.class);
		this.activity.startActivity(intent);
		this.activity.finish();
	}

}
