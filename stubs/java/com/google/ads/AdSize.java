/*
 * Stand-in for the ad service's banner size. Ads are not rebuilt here.
 */
package com.google.ads;

public class AdSize {

	/** The banner size. */
	public static final AdSize a = new AdSize();
}
