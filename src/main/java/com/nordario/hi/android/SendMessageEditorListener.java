/*
 * Sends the chat input as a message when the keyboard's send action fires, reading the text before
 * clearing the field.
 */
package com.nordario.hi.android;

import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SendMessageEditorListener implements TextView.OnEditorActionListener {
	

	final GameActivity activity;

	SendMessageEditorListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d("GameApp", "user perform editor action ...actionId=" + actionId);
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEND:
			Editable e = this.activity.input.getText();
			// A null Editable sends nothing; an empty one still sends an empty string.
			if (e != null) {
				String msgTxt = e.toString();
				this.activity.input.setText("");
				this.activity.gameApp.sendChatMessage(msgTxt);
			}
			break;
		default:
			break;
		}
		// Every editor action is reported as handled, including non-send ones, so the default IME
		// behaviour never runs.
		return true;
	}

}
