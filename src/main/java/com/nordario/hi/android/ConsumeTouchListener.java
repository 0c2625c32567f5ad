/*
 * Touch listener that swallows every touch by returning true, so the event never reaches the
 * view's other handling.
 */
package com.nordario.hi.android;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
	

	final GameActivity activity;

	ConsumeTouchListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

}
