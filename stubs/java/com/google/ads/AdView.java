/*
 * Stand-in for the ad service's banner view. Ads are not rebuilt here: it is an empty view that
 * loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
	}

	/** Loads an ad: the stand-in shows none. */
	public void a(AdRequest request) {
	}

	/** Destroys the view. */
	public void a() {
	}
}
