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
		long touchInterval = System.currentTimeMillis() - this.activity.lastKeyboardTouchTime;
		// Only touches on non-transparent pixels of the button image count
		int touchedPixel = 0;
		if (this.activity.keyboardButtonBitmap != null && y >= 0 && x >= 0
				&& y < this.activity.keyboardButtonBitmap.getHeight()
				&& x < this.activity.keyboardButtonBitmap.getWidth()) {
			touchedPixel = this.activity.keyboardButtonBitmap.getPixel(x, y);
		}
		Log.d("GameApp", "when keyboard button touch: touchInterval=" + touchInterval);
		Log.d("GameApp", "when keyboard button touch: touchedPixel="
				+ touchedPixel);
		if (touchInterval > 500 && touchedPixel != 0) {
			Log.d("GameApp", "when keyboard button touch: lunch keyboard for message input.");
			this.activity.lastKeyboardTouchTime = System.currentTimeMillis();
			this.activity.messageInput.requestFocus();
			this.activity.inputMethodManager.showSoftInput(this.activity.messageInput, 0);
			result = true;
		}
		return result;
	}

}
