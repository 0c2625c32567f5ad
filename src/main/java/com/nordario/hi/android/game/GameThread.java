/*
 * Runs the game loop on its own thread: each pass steers the player, moves or removes other
 * tadpoles, moves specks and arrows in the shared GameContext and draws them on the
 * SurfaceHolder's canvas, at most one frame per 30 ms. While webSocketClient.a() is false the loop
 * parks on drawLock, and GameSocketListener.c() wakes it. tryConnect hands connection work to a
 * ServerConnector thread, startGame may add a TadpoleQueueWorker, and stopGame ends them all by
 * clearing running and notifying connectLock, drawLock and the pending queue. UI methods only set
 * touch fields or player speeds, which the next pass reads.
 */
package com.nordario.hi.android.game;

import a.a.a.f;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.nordario.hi.android.game.render.Arrow;
import com.nordario.hi.android.game.render.Camera;
import com.nordario.hi.android.game.render.Speck;
import com.nordario.hi.android.game.render.Tadpole;
import com.nordario.hi.android.game.render.UserProfile;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GameThread extends Thread {

	/**
	 * The loop waits here while a() is false; it is notified by GameSocketListener.c() and by
	 * stopGame.
	 */
	final Object drawLock = new Object();
	final Object connectLock = new Object();
	/**
	 * Set by ServerConnector for each round and cleared when it gives up or when the loop wakes
	 * from drawLock; tryConnect does nothing while it is true.
	 */
	boolean connecting = false;
	private float touchX = 0;
	private float touchY = 0;
	boolean running = false;
	boolean connectEnabled = false;
	final f webSocketClient = new f();

	private int frameCounter = 0;
	private final SurfaceHolder surfaceHolder;
	final Handler uiHandler;
	private final android.graphics.Paint paint;
	private final float canvasWidth;
	private final float canvasHeight;

	final GameContext session;
	final UserProfile userAccount;
	final Camera camera;
	private ServerConnector connection;


	public GameThread(Context context, SurfaceHolder surfaceHolder, Handler handler,
			DisplayMetrics dm) {
		this.surfaceHolder = surfaceHolder;
		this.uiHandler = handler;
		this.paint = new android.graphics.Paint();
		this.paint.setAntiAlias(true);
		this.canvasWidth = dm.widthPixels;
		this.canvasHeight = dm.heightPixels;
		Log.d("GameApp", "canvasWidth=" + canvasWidth + ",canvasHeight="
				+ canvasHeight);
		this.session = new GameContext(context, canvasWidth, canvasHeight, dm.density);
		this.userAccount = session.getProfile();
		final Tadpole tadpole = session.getPlayer();
		this.camera = new Camera(tadpole.getPosX(), tadpole.getPosY(), dm.density);
	}

	private void drawFrame(Canvas canvas, android.graphics.Paint paint) {
		camera.begin(canvas);
		session.getFeatureImage().draw(canvas, paint);
		{
			for (Speck speck : session.getSpecks()) {
				speck.draw(canvas, paint);
			}
		}
		{
			for (Tadpole tadpole : session.getTadpoles().values()) {
				tadpole.draw(canvas, paint);
			}
		}
		camera.end(canvas);
		for (Arrow arrow : session.getArrows().values()) {
			arrow.draw(canvas, paint);
		}
	}

	/**
	 * Sends a message to the UI thread while the game is running.
	 */
	void sendMessage(Message msg) {
		if (running) {
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Moves the player's tadpole, sends position updates, removes idle tadpoles
	 * and, every third frame, moves the specks and arrows.
	 */
	private void updateGame() {
		// Cycles 1, 2, 3, 1: from 0 it gives 1 and 3 wraps to 1, so the frameCounter == 1 block
		// runs on the first pass and on every third after.
		frameCounter = (frameCounter % 3) + 1;

		final Rect rect = camera.getMinScaleViewRect(canvasWidth, canvasHeight);

		session.getFeatureImage().updateVisibility(rect);

		final Tadpole player = session.getPlayer();
		// Worked: camera x 100 at scale 2 on a 480-wide canvas with touch x 240 gives (240 + 200 -
		// 240) / 2 = 100, so a touch at the screen centre steers to the camera's position.
		player.steer((touchX + (camera.getX()* camera.getScale() - canvasWidth / 2)) /camera.getScale() , (touchY + (camera.getY()* camera.getScale() - canvasHeight / 2)) /camera.getScale()); // steer towards the touch point in world coordinates
		// An update goes out only on frames where the player's frame count is a multiple of 6,
		// after it moved more than 1 unit and while a() is true; both counters then restart from
		// 0.
		if (session.getPlayer().getFrameCount() % 6 == 0
				&& player.getDistanceTravelled() > 1 && webSocketClient.a()) {
			player.setDistanceTravelled(0);
			player.setFrameCount(0);
			sendUpdate();
		}

		camera.update(session);
		// Move all other tadpoles and remove the idle ones.
		{
			for (Tadpole tadpole : session.getTadpoles().values()) {
				if (tadpole.isIdle() && !tadpole.getUserId().equals(player.getUserId())) { // the player's own tadpole is never removed here
					Log.d("GameApp", "Check dead Tadpole: is Tadpole(id="
							+ tadpole.getUserId() + ") dead? YES");
					tadpole.release();
					session.getTadpoles().remove(tadpole.getUserId());
					session.getArrows().remove(tadpole.getUserId());

				} else {
					Log.v("GameApp", "Check dead Tadpole: is Tadpole(id="
							+ tadpole.getUserId() + ") dead? NO");
					tadpole.move(rect);
				}
			}
		}

		if (frameCounter == 1) { // move specks and point arrows
			{ // update the crumbs
				for (Speck speck : session.getSpecks()) {
					speck.moveWithin(rect);
				}
			}
			for (Arrow arrow : session.getArrows().values()) {
				arrow.pointAt(canvasWidth, canvasHeight);
			}
		}
	}

	private void sendUpdate() {
		final Tadpole self = session.getPlayer();
		final JSONObject obj = new JSONObject();
		// at least 3 fraction digits, no grouping, a dot as the decimal point
		final DecimalFormat df = new DecimalFormat();
		// Worked: 12.5 becomes "12.500", and the values are put in the JSON as strings rather than
		// numbers.
		df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
		df.setMinimumFractionDigits(3);
		df.setGroupingUsed(false);
		try {
			obj.put("t",
					"u");
			obj.put("x",
					df.format(session.getPlayer().getPosX()));
			obj.put("y",
					df.format(session.getPlayer().getPosY()));
			obj.put("a",
					df.format(session.getPlayer().getHeading()));
			obj.put("m",
					df.format(session.getPlayer().getSpeed()));
			// The title holds the nick the server last echoed, so a local rename is sent with
			// every update until the server reports it back.
			if (!self.getNick().equals(self.getTitle())) {
				obj.put("n", self.getNick());
			}
			final String updateMessage = obj.toString();
			Log.v("GameApp", "send update message:" + updateMessage);

			if (webSocketClient.a()) {
				webSocketClient.a(updateMessage);
			}
		} catch (JSONException e) {
			Log.w("GameApp", e);
		}
	}

	public void setTargetPosition(float x, float y) {
		this.touchX = x;
		this.touchY = y;
		final Tadpole player = session.getPlayer();
		player.setTargetSpeed(player.getSwimSpeed());
		player.setSpeed(player.getSwimSpeed());
	}

	public void sendChatMessage(String message) {
		final Tadpole self = session.getPlayer();
		// Empty messages are dropped, as is anything sent while the player's id is still
		// "__user_tadpole_key__".
		if (message != null && message.length() != 0
				&& !"__user_tadpole_key__".equals(self.getUserId())) {
			Log.d("GameApp", "Send user message ... message=" + message);
			// Worked: "name:Bob" (8 chars) sets the nick to "Bob" and sends nothing; "name:" alone
			// is 5 chars and is sent as chat. The full-width colon form also has a 5-char prefix.
			if (message.length() > 5
					&& (message.startsWith("name:") || message
							.startsWith("name：")) ) {
				self.setNick(message.substring(5));
			} else {
				final JSONObject obj = new JSONObject();
				try {
					obj.put("i", self.getUserId());
					obj.put("t",
							"m");
					obj.put("m", message);
					String msg = obj.toString();
					Log.d("GameApp", "Send user message ... message to server:" + msg);
					if (webSocketClient.a()) {
						webSocketClient.a(msg);
					}
				} catch (JSONException e) {
					Log.w("GameApp", "Send user message", e);
				}
			}
		}
	}

	/**
	 * Enables or disables connecting to the server.
	 */
	public void setConnectEnabled(boolean connectEnabled) {
		this.connectEnabled = connectEnabled;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts the game thread, and the avatar loader if avatars are shown, unless the game is already running.
	 */
	public synchronized void startGame() {
		if (!running) {
			running = true;
			start();
			if (userAccount.isShowAvatar()) {
				new Thread(new TadpoleQueueWorker(this)).start();
			}
		}
	}

	public void setPosition(float x, float y) {
		touchX = x;
		touchY = y;
	}

	/**
	 * Stops the connector, clears the running flag and wakes every waiting thread.
	 */
	public synchronized void stopGame() {
		if (running) {
			if (connection != null && connection.isRunning()) {
				connection.requestStop();
			}
			running = false;
			// Each notifyAll below wakes a thread blocked on that object so it can see running is
			// false and exit.
			synchronized (connectLock) {
				connectLock.notifyAll();
			}
			synchronized (drawLock) {
				drawLock.notifyAll();
			}
			synchronized (GameContext.pendingQueue) {
				GameContext.pendingQueue.notifyAll();
			}
		}
	}

	public boolean isConnectEnabled() {
		return connectEnabled;
	}

	public boolean isConnected() {
		return webSocketClient.a();
	}

	public synchronized void tryConnect() {
		Log.d("GameApp", "try to connect ot server ... ");
		if (!connectEnabled || connecting || isConnected()) {
			return;
		}
		Log.d("GameApp", "try to connect ot server ... start!");
		// A still-looping old connector is told to stop so only the new one keeps retrying.
		if (connection != null && connection.isRunning()) {
			connection.requestStop();
		}
		connection = new ServerConnector(this);
		new Thread(connection).start();
	}

	public void saveProfile() {
		session.getProfile().save();
	}

	public void boost() {
		// boost sets swim speed 6 and stopTadpole puts it back to 3 with a target speed of 0;
		// setTargetPosition applies whichever is current.
		session.getPlayer().setSwimSpeed(6);
	}

	public void stopTadpole() {
		final Tadpole self = session.getPlayer();
		self.setTargetSpeed(0);
		self.setSwimSpeed(3);
	}

	@Override
	public void run() {
		while (running) {
			if (!webSocketClient.a()) {
				synchronized (drawLock) {
					try {
						drawLock.wait();
						connecting = false;
					} catch (InterruptedException e) {
						Log.w("GameApp", "", e);
					}
				}
				continue;
			}
			Canvas canvas = null;
			long start = System.currentTimeMillis();
			updateGame();
			try {
				synchronized (surfaceHolder) {
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null) {
						drawFrame(canvas, paint);
					}
					// Worked: a 12 ms pass sleeps 18 ms and a 45 ms pass sleeps 0, so frames are
					// never closer than 30 ms but may be further apart.
					long duration = System.currentTimeMillis() - start;
					Log.v("GameApp", "Rendering time consuming:" + duration);
					// 这里设置的是30毫秒的刷帧。
					Thread.sleep(duration > 30 ? 0 : 30 - duration);
				}
			} catch (Exception e) {
				// Any exception, including an interrupted sleep, is logged and the loop goes on
				// while running.
				Log.w("GameApp", e);
			} finally {
				// do this in a finally so that if an exception is thrown
				// we don't mess up the Surface; not doing so would
				// Leave it locked and the app would get hung and die.
				if (canvas != null) {
					// 解除内存锁
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

}
