/*
 * Drives a real GameActivity under Robolectric against the GameServer that PondTest begins,
 * covering network dialogs, reconnects, touch steering, other players, chat, the feature image and
 * menus. Each test calls open, which builds the activity up to resume, reads gameApp and its
 * private session, and creates the surface by hand. Most tests then await connected before acting.
 * Peer adds a second WebSocket player on the same server. A test that reopens the activity
 * destroys the old one first, and closeGame destroys whatever is still alive before PondTest stops
 * the server.
 */
package com.nordario.hi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.nordario.hi.android.game.GameContext;
import com.nordario.hi.android.game.GameThread;
import com.nordario.hi.android.game.render.Camera;
import com.nordario.hi.android.game.render.Tadpole;
import com.nordario.hi.android.game.render.UserProfile;
import com.nordario.hi.android.util.FileNetUtil;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/** The game's jobs, from GameActivity through the app's own classes, against the stand-in server. */
public class GameActivityTest extends PondTest {

	/**
	 * Set by open and read again after a restart. closeGame uses controller and game to destroy an
	 * activity that is still alive.
	 */
	ActivityController<GameActivity> controller;
	GameActivity game;
	GameThread app;
	GameContext session;

	/** A second player of the stand-in, played with a plain WebSocket client. */
	static class Peer extends WebSocketClient {
		/**
		 * Copy-on-write, because the client's read thread appends while the test thread iterates
		 * in heard.
		 */
		final List<String> heard = new CopyOnWriteArrayList<String>();
		final GameServer.User user;

		Peer(GameServer.User user) throws Exception {
			// The cookie carries the key and hash that register returned, so the server treats
			// this socket as that registered user.
			super(new URI("ws://game.example/ws"), Collections.singletonMap("Cookie", "u=" + user.key + ";h=" + user.hash));
			this.user = user;
		}

		static Peer join(GameServer server) throws Exception {
			// register(null, null) makes a fresh user. connectBlocking waits for the handshake,
			// and the assert fails the test if the connection is refused.
			Peer peer = new Peer(server.register(null, null));
			assertTrue(peer.connectBlocking());
			return peer;
		}

		void update(double x, double y) {
			// Only x and y vary between tests; the a and m fields are always 0.5 and 1.
			send("{\"t\":\"u\",\"x\":" + x + ",\"y\":" + y + ",\"a\":0.5,\"m\":1}");
		}

		/**
		 * Scans every message heard so far for one whose t equals type and whose key field equals
		 * value. optString keeps messages that lack a field from throwing.
		 */
		boolean heard(String type, String key, String value) throws JSONException {
			for (String message : heard) {
				JSONObject json = new JSONObject(message);
				if (type.equals(json.optString("t")) && value.equals(json.optString(key))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			heard.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	@Test
	public void wifiRegistersAndConnectsOnceServerAnswers() throws Exception {
		server.stop();
		open();
		await("the connecting dialog", () -> game.connectingDialog.isShowing());
		server = new GameServer().begin();
		connected();
		await("the connecting dialog to go", () -> !game.connectingDialog.isShowing());
		UserProfile row = new UserProfile(game, 1f);
		GameServer.User user = server.user(session.getPlayer().getUserId());
		assertEquals(user.key, row.getUserKey());
		assertEquals(user.hash, row.getUserKeyHash());
	}

	@Test
	public void mobileOnlyAsksFirstAndContinueRemembersChoice() throws Exception {
		network(false, true);
		open();
		await("the cellular dialog", () -> game.cellularDialog.isShowing());
		assertFalse(app.isConnected());
		game.rememberChoice.setChecked(true);
		press(game.cellularDialog, DialogInterface.BUTTON_POSITIVE);
		connected();
		connectivityChanged();
		// The condition holds at once, so this idles the main looper one time to deliver the
		// broadcast before the check.
		await("the broadcast", () -> true);
		assertFalse(game.cellularDialog.isShowing());
	}

	@Test
	public void quitOnCellularOrNoNetworkFinishes() throws Exception {
		network(false, true);
		open();
		await("the cellular dialog", () -> game.cellularDialog.isShowing());
		press(game.cellularDialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();

		network(false, false);
		open();
		await("the no-network dialog", () -> game.networkDialog.isShowing());
		press(game.networkDialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void noNetworkWaitsUntilBroadcastBringsWifi() throws Exception {
		network(false, false);
		open();
		await("the no-network dialog", () -> game.networkDialog.isShowing());
		// With no network, connecting stays disabled until the broadcast reports Wi-Fi. Only then
		// must both dialogs go.
		assertFalse(app.isConnectEnabled());
		network(true, false);
		connectivityChanged();
		connected();
		await("the dialogs to go", () -> !game.networkDialog.isShowing() && !game.connectingDialog.isShowing());
	}

	@Test
	public void lostServerRetriesThenFailDialogRetryReconnects() throws Exception {
		open();
		connected();
		server.stop();
		// The test waits only for the fail dialog, bounded by await's 20 s, and does not count the
		// tries itself.
		await("15 failed tries", () -> game.connectFailDialog.isShowing());
		assertFalse(app.isConnected());
		server = new GameServer().begin();
		// The positive button retries through ConnectFailRetryListener, and the new server must
		// accept the retry.
		press(game.connectFailDialog, DialogInterface.BUTTON_POSITIVE);
		connected();
	}

	@Test
	public void touchesSteerBoostAndSlowWhileServerFollows() throws Exception {
		open();
		connected();
		Tadpole self = session.getPlayer();
		Camera camera = field(app, "camera");
		GameServer.User user = server.user(self.getUserId());
		float startX = self.getPosX(), cameraX = camera.getX();
		// DOWN, MOVE, then a second DOWN at the same point. The test expects swim speed 6 while
		// pressed and 3 after UP. It also expects the tadpole to move more than 20 units in x, the
		// server's copy more than 10, and the camera x to change.
		touch(game.gameView, MotionEvent.ACTION_DOWN, 0, 0);
		touch(game.gameView, MotionEvent.ACTION_MOVE, 10, 10);
		touch(game.gameView, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(6f, self.getSwimSpeed(), 0f);
		await("the tadpole to swim and the server to hear", () -> Math.abs(self.getPosX() - startX) > 20
				&& Math.abs(user.x - startX) > 10 && camera.getX() != cameraX);
		touch(game.gameView, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(3f, self.getSwimSpeed(), 0f);
		// The speed read at release is the baseline, so the await needs it to fall below half, for
		// example from 6.0 to under 3.0.
		double speed = self.getSpeed();
		await("the tadpole to slow", () -> self.getSpeed() < speed / 2);
	}

	@Test
	public void cameraDrawsItsViewRectOnTheScreen() {
		// The overridden Canvas records the translate and scale that begin applies. With a single
		// factor, an edge x lands at dx + x * sx on screen, so the view rect must fill 0 to 480 by
		// 0 to 800 within one pixel.
		Camera camera = new Camera(100, 50, 1);
		Rect area = camera.getViewRect(480, 800);
		final float[] move = new float[3];
		camera.begin(new Canvas() {
			@Override
			public int getWidth() {
				return 480;
			}

			@Override
			public int getHeight() {
				return 800;
			}

			@Override
			public void translate(float dx, float dy) {
				move[0] = dx;
				move[1] = dy;
			}

			@Override
			public void scale(float sx, float sy) {
				move[2] = sx;
			}
		});
		// Where the rect's edges land on the 480 x 800 screen.
		assertEquals(0, move[0] + area.left * move[2], 1);
		assertEquals(480, move[0] + area.right * move[2], 1);
		assertEquals(0, move[1] + area.top * move[2], 1);
		assertEquals(800, move[1] + area.bottom * move[2], 1);
	}

	@Test
	public void leavingTheAppAndComingBackPlaysOn() throws Exception {
		open();
		connected();
		// Pausing and stopping, then destroying the surface, must stop the connection. After
		// restart and resume the fields are read again from controller.get() before the surface is
		// recreated, and the game must connect again.
		controller.pause().stop();
		surface(false);
		await("the game to stop", () -> !app.isConnected());
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		game = controller.get();
		app = game.gameApp;
		session = field(app, "session");
		surface(true);
		connected();
	}

	@Test
	public void otherPlayerAppearsMovesGetsAvatarAndLeaves() throws Exception {
		open();
		connected();
		Peer peer = Peer.join(server);
		// The avatar bytes are set on the server's user before the first update, so the game can
		// fetch them once the tadpole shows. Moving to x 400 must bring the local copy past 100,
		// and closing must remove both the tadpole and its arrow.
		peer.user.avatar = Files.readAllBytes(new File("stubs/images/feature.png").toPath());
		peer.update(40, 50);
		await("the other tadpole", () -> session.getTadpoles().containsKey(peer.user.id)
				&& session.getArrows().containsKey(peer.user.id));
		Tadpole other = session.getTadpoles().get(peer.user.id);
		await("its avatar", () -> field(other, "avatar") != null);
		peer.update(400, 50);
		await("it to swim to its new place", () -> other.getPosX() > 100);
		peer.close();
		await("it to leave", () -> !session.getTadpoles().containsKey(peer.user.id)
				&& !session.getArrows().containsKey(peer.user.id));
	}

	@Test
	public void idleOtherPlayerIsRemovedAndUnknownCloseIgnored() throws Exception {
		open();
		connected();
		Peer stranger = Peer.join(server);
		// The stranger closes before sending any update, so the game must never add it and must
		// stay connected.
		stranger.closeBlocking();
		Peer peer = Peer.join(server);
		peer.update(40, 50);
		await("the other tadpole", () -> session.getTadpoles().containsKey(peer.user.id));
		assertFalse(session.getTadpoles().containsKey(stranger.user.id));
		// The idle count is pushed to 9901, and the test waits for the game itself to drop the
		// tadpole.
		session.getTadpoles().get(peer.user.id).setIdleCount(9901);
		await("the idle tadpole to go", () -> !session.getTadpoles().containsKey(peer.user.id));
		assertTrue(app.isConnected());
		peer.close();
	}

	@Test
	public void chatPutsBubblesAndNameCommandChangesNick() throws Exception {
		open();
		connected();
		Peer peer = Peer.join(server);
		String id = session.getPlayer().getUserId();
		// An empty send comes first. The later check of exactly one bubble shows that the empty
		// send added none.
		game.input.setText("");
		game.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		game.input.setText("hello pond");
		game.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Sending clears the field at once, before the server echoes.
		assertEquals("", game.input.getText().toString());
		await("the echo", () -> !((Collection<?>) field(session.getPlayer(), "bubbles")).isEmpty()
				&& peer.heard("m", "m", "hello pond"));
		assertEquals(1, ((Collection<?>) field(session.getPlayer(), "bubbles")).size());

		// The name: prefix acts as a command. It must not reach the peer as chat, and both the
		// server's nick and the player's title must become Frog after the touch.
		game.input.setText("name:Frog");
		game.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertFalse(peer.heard("m", "m", "name:Frog"));
		touch(game.gameView, MotionEvent.ACTION_DOWN, 5, 5);
		await("the server to keep the nick", () -> "Frog".equals(server.user(id).nick)
				&& "Frog".equals(session.getPlayer().getTitle()));
		peer.close();
	}

	@Test
	public void featureImageIsPlacedDownloadedAndThenTakenFromCache() throws Exception {
		// With a feature URL set, the game must place its tadpole at 120, 80 and highlight its
		// arrow under the fixed id. It must also download and cache the image under
		// /tadpole/feature.png and store the URL in the profile row.
		server.featureUrl = "http://images.example/static/images/feature.png";
		open();
		connected();
		assertEquals(120f, session.getFeatureImage().getTadpole().getPosX(), 0f);
		assertEquals(80f, session.getFeatureImage().getTadpole().getPosY(), 0f);
		assertTrue(field(session.getArrows().get("__feature_image_tadpole__"), "highlighted"));
		await("the download", () -> field(session.getFeatureImage(), "loaded"));
		File cached = new File(Environment.getExternalStorageDirectory(), "/tadpole/feature.png");
		assertTrue(cached.exists());
		assertEquals(server.featureUrl, new UserProfile(game, 1f).getFeatureImageUrl());
		controller.pause().stop().destroy();

		// The cached file is taken next time, not the server's.
		FileNetUtil.saveBitmap(Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888), cached);
		open();
		connected();
		await("the cached image", () -> field(session.getFeatureImage(), "loaded"));
		assertEquals(7, ((Bitmap) field(session.getFeatureImage(), "bitmap")).getWidth());
	}

	@Test
	public void defaultFeatureImageIsSunOrMoon() throws Exception {
		open();
		connected();
		await("the download", () -> field(session.getFeatureImage(), "loaded"));
		File tadpole = new File(Environment.getExternalStorageDirectory(), "/tadpole/");
		// Without a feature URL, exactly one of the sun and moon files is cached; != on the two
		// exists results acts as an exclusive or.
		assertTrue(new File(tadpole, "feature_sun.png").exists() != new File(tadpole, "feature_moon.png").exists());
	}

	@Test
	public void keyboardButtonOpaquePixelsOnlyAndLogoMenu() throws Exception {
		open();
		View button = game.findViewById(R.id.keyboard_button);
		// A touch at 0,0 must hit a pixel the button treats as see-through, so no soft input
		// shows. 24,24 must hit an opaque pixel, which focuses the input and shows the keyboard.
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		assertFalse(shadowOf(game.inputMethodManager).isSoftInputVisible());
		touch(button, MotionEvent.ACTION_DOWN, 24, 24);
		assertTrue(game.input.hasFocus());
		assertTrue(shadowOf(game.inputMethodManager).isSoftInputVisible());

		// Touching the logo opens the options menu. Item FIRST + 1 starts a chooser that wraps a
		// SEND intent.
		touch(game.findViewById(R.id.game_logo), MotionEvent.ACTION_DOWN, 1, 1);
		assertNotNull(shadowOf(game).getOptionsMenu());
		assertTrue(shadowOf(game).clickMenuItem(android.view.Menu.FIRST + 1));
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void settingsMenuSavesStopsAndOpensSettings() throws Exception {
		open();
		connected();
		// Menu item FIRST must stop the game thread, finish, and start SettingsActivity. The saved
		// x must match the session profile, so the position is written before leaving.
		assertTrue(shadowOf(game).clickMenuItem(android.view.Menu.FIRST));
		assertFalse(app.isRunning());
		assertTrue(game.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertEquals(session.getProfile().getPositionX(), new UserProfile(game, 1f).getPositionX());
	}

	@Test
	public void backSavesPositionAndAsksToExit() throws Exception {
		open();
		connected();
		// Back saves the y position at once, before any answer. The negative button keeps the game
		// running, and a second back with the positive button finishes and stops it.
		game.onBackPressed();
		assertEquals(session.getProfile().getPositionY(), new UserProfile(game, 1f).getPositionY());
		AlertDialog exit = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		press(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());
		assertTrue(app.isRunning());
		game.onBackPressed();
		press((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		assertFalse(app.isRunning());
	}

	@After
	public void closeGame() {
		// A test may already have destroyed the activity, so it is destroyed here only if still
		// alive. JUnit runs this before PondTest's stopServer.
		if (controller != null && !game.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	void open() {
		// setup takes the activity through create, start and resume. The game thread and its
		// private session are read right away, and callers then await connected.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		app = game.gameApp;
		session = field(app, "session");
		surface(true);
	}

	/** Android creates and destroys the surface and tells the holder's callbacks; here the run does. */
	void surface(boolean created) {
		FakeSurfaceHolder holder = shadowOf(game.gameView).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that registers or removes another does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	void connected() throws Exception {
		// isConnected alone is not enough. The player's id must also differ from the
		// __user_tadpole_key__ literal, so that the id the server gave has replaced it.
		await("the game to connect", () -> app.isConnected()
				&& !"__user_tadpole_key__".equals(session.getPlayer().getUserId()));
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, and the final 0 is the meta state.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}


	static void connectivityChanged() {
		// Sent through the application so the activity's receiver gets it. Delivery happens when
		// the main looper next idles.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
	}
}
