/*
 * Opens the activity's options menu on touch, throttled by a timestamp kept on the activity, and
 * always consumes the event, even when the touch is ignored.
 */
package com.nordario.hi.android;

import android.view.MotionEvent;
import android.view.View;

class OptionsMenuTouchListener implements View.OnTouchListener {
	

	final GameActivity activity;

	OptionsMenuTouchListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Throttle repeated touches so the menu opens at most every 500 ms
		if (System.currentTimeMillis() - activity.lastMenuTouchTime > 500) {
			activity.lastMenuTouchTime = System.currentTimeMillis();
			activity.openOptionsMenu();
		}
		return true;
	}

}
