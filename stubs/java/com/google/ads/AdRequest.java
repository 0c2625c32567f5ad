/*
 * Stand-in for the ad service's request. Ads are not rebuilt here.
 */
package com.google.ads;

public class AdRequest {

	/** The emulator as a test device. */
	public static final String a = "TEST_EMULATOR";

	/** Adds a test device; the stand-in keeps nothing. */
	public void a(String testDevice) {
	}
}
