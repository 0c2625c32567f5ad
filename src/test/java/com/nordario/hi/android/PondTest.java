/*
 * Base for the Robolectric tests. Before each test it begins a fresh GameServer, mounts external
 * storage and reports Wi-Fi alone; after each test it stops the server. Subclasses drive the main
 * looper through press and await, read private fields with field, and call network before opening
 * an activity to change what the device reports.
 */
package com.nordario.hi.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;


import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the stand-in server, mounts external storage and sets the device's network. */
@RunWith(RobolectricTestRunner.class)
public abstract class PondTest {

	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer().begin();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Wi-Fi up and mobile down is the default, which leads to a plain connect with no network
		// dialog.
		network(true, false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Sets which networks the device has, as Android would report them. */
	protected static void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo info(int type, boolean connected) {
		// One flag drives both the detailed state and the connected flag, so the two always agree.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
	}

	/** Presses a dialog's button as a person would. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the work the click posted, so the dialog's effects are visible when press
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected interface Condition {
		/**
		 * Lets await's lambdas throw checked exceptions, such as JSONException from Peer.heard.
		 */
		boolean holds() throws Exception;
	}

	/** Reads a field that the app keeps to itself. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the owner's own class, not its superclasses, so the
			// field must be declared there.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	protected static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// pass still passes. The 20 ms sleep gives background threads time to progress.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
