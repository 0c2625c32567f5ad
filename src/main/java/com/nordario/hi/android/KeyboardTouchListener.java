/*
 * Opens the soft keyboard when the keyboard button image is touched. A touch is accepted only if
 * more than 500 ms have passed since the last accepted one and it lands on a non-zero pixel of the
 * keyboard bitmap. An accepted touch resets the timestamp, focuses the input field and shows the
 * keyboard, while a rejected touch returns false so the event is passed on.
 */
package com.nordario.hi.android;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class KeyboardTouchListener implements View.OnTouchListener {

	final GameActivity activity;

	KeyboardTouchListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		int x = (int) event.getX();
		int y = (int) event.getY();
		long touchInterval = System.currentTimeMillis() - this.activity.lastTouchTime;
		// Only touches on non-transparent pixels of the button image count
		int touchedPixel = 0;
		// The bounds check keeps getPixel from throwing for touches outside the bitmap; such
		// touches keep pixel 0 and are rejected.
		if (this.activity.keyboardBitmap != null && y >= 0 && x >= 0
				&& y < this.activity.keyboardBitmap.getHeight()
				&& x < this.activity.keyboardBitmap.getWidth()) {
			touchedPixel = this.activity.keyboardBitmap.getPixel(x, y);
		}
		Log.d("GameApp", "when keyboard button touch: touchInterval=" + touchInterval);
		Log.d("GameApp", "when keyboard button touch: touchedPixel="
				+ touchedPixel);
		if (touchInterval > 500 && touchedPixel != 0) {
			Log.d("GameApp", "when keyboard button touch: lunch keyboard for message input.");
			this.activity.lastTouchTime = System.currentTimeMillis();
			this.activity.input.requestFocus();
			this.activity.inputMethodManager.showSoftInput(this.activity.input, 0);
			result = true;
		}
		return result;
	}

}
