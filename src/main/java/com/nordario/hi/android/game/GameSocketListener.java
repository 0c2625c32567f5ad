/*
 * Applies JSON messages from the game server to the shared GameContext, keeping its tadpole and
 * arrow maps, the player's id and the saved profile in step. a(String) branches on each message's
 * "t" field; a(int, String) drops the player's tadpole and notifies closedLock; c() resets the
 * attempt counter, posts what=21 and notifies connectedLock. ServerConnector passes GameThread's
 * drawLock as connectedLock and connectLock as closedLock, and reads connectAttempts to bound its
 * retries.
 */
package com.nordario.hi.android.game;

import a.a.a.j;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nordario.hi.android.game.render.Arrow;
import com.nordario.hi.android.game.render.Camera;
import com.nordario.hi.android.game.render.FeatureImage;
import com.nordario.hi.android.game.render.SpeechBubble;
import com.nordario.hi.android.game.render.Tadpole;
import com.nordario.hi.android.game.render.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameSocketListener extends j {
	/**
	 * Raised by ServerConnector each time its wait on closedLock ends and set back to 0 in c(), so
	 * it counts wake-ups since c() last ran.
	 */
	private int connectAttempts = 0;
	private final Object connectedLock;
	private final Object closedLock;
	private final Handler handler;
	private final GameContext session;
	private final UserProfile userAccount;
	private final Camera camera;

	public GameSocketListener(Object connectedLock, Object closedLock, Handler handler,
			GameContext session, Camera camera) {
		this.connectedLock = connectedLock;
		this.closedLock = closedLock;
		this.handler = handler;
		this.session = session;
		this.userAccount = session.getProfile();
		this.camera = camera;
	}

	public int getConnectAttempts() {
		return connectAttempts;
	}

	@Override
	public void a(int code, String reason) { // on WebSocket close
		Log.d("WebSocket", "on WebSocket close.");
		Tadpole self = session.getPlayer();
		session.getTadpoles().remove(self.getUserId());
		// This releases ServerConnector's wait so it can count a retry.
		synchronized (closedLock) {
			closedLock.notifyAll();
			Log.d("WebSocket",
					"WebSocket closed, notify to re-connect ...");
		}
	}

	@Override
	public void a(String message) { // receive a server message and apply it
		Log.v("WebSocket", "on WebSocket message:" + message);
		JSONTokener tokener = new JSONTokener(message);
		try {
			JSONObject obj = (JSONObject) tokener.nextValue();
			// A missing "t" throws JSONException, logged below; any value other than w, c, m or u
			// is ignored.
			String type = (String) obj.get("t");
			if ("w".equals(type)) {
				Log.v("WebSocket",
						"on WebSocket message:MESSAGE_VALUE_KEY_WELCOME");
				String id = obj.getString("i");
				Tadpole player = session.getPlayer();
				player.setUserId(id);
				session.getTadpoles().put(id, player);

				// Credentials are replaced only when key and hash both arrive; either one alone is
				// ignored.
				if (obj.has("ukey")
						&& obj.has("hash")) {
					String ukey = obj.getString("ukey");
					String hash = obj.getString("hash");
					userAccount.setUserKey(ukey);
					userAccount.setUserKeyHash(hash);
					userAccount.save();
				}

				if (obj.has("furl")
						&& obj.has("fx")
						&& obj.has("fy")) {
					String url = obj.getString("furl");
					Integer x = obj.getInt("fx");
					Integer y = obj.getInt("fy");
					final FeatureImage featureImage = session
							.getFeatureImage();
					featureImage.setX(x);
					featureImage.setY(y);
					featureImage.setUrl(url);

					final Arrow arrow = new Arrow(
							featureImage.getTadpole(), camera,
							session.getDensity());
					arrow.setHighlighted(true);
					session.getArrows().put(
							featureImage.getTadpole().getUserId(),
							arrow);
					featureImage.load();
				}
			} else if ("c".equals(type)) {
				Log.v("WebSocket",
						"on WebSocket message:MESSAGE_VALUE_TYPE_CLOSE");
				String id = obj.getString("i");
				if (session.getTadpoles().containsKey(id)) {
					Tadpole tadpole = session.getTadpoles().get(
							id);
					tadpole.release();
					session.getTadpoles().remove(id);
					session.getArrows().remove(id);

				}
			} else if ("m".equals(type)) {
				Log.v("WebSocket",
						"on WebSocket message:MESSAGE_VALUE_TYPE_MESSAGE");
				String id = obj.getString("i");
				String msg = obj.getString("m");
				Tadpole tadpole = session.getTadpoles().get(
						id);
				if (tadpole != null) {
					tadpole.setIdleCount(0);
					tadpole.addBubble(new SpeechBubble(msg));
				}
			} else if ("u".equals(type)) {
				Log.v("WebSocket",
						"on WebSocket message:MESSAGE_VALUE_TYPE_UPDATE");
				String id = obj.getString("i");
				String nick = obj.getString("n");
				// Doubles are narrowed to float; in this type "m" is the speed, whereas in an
				// "m"-type message it holds chat text.
				float x = (float) obj.getDouble("x");
				float y = (float) obj.getDouble("y");
				float heading = (float) obj.getDouble("a");
				float s = (float) obj.getDouble("m");
				String sex = obj.getString("g");
				Log.i("WebSocket", "x=" + x);
				Log.i("WebSocket", "y=" + y);
				Log.i("WebSocket", "");

				final Tadpole self = session.getPlayer();
				Tadpole tadpole = session.getTadpoles().get(
						id);
				// The server's echo of the player's own update never moves the player; it only
				// sets the title and, when the local nick is null or empty, adopts and saves the
				// server's nick.
				if (self.getUserId().equals(id)) {
					self.setTitle(nick);
					if (self.getNick() == null || self.getNick().length() == 0) {
						self.setNick(nick);
						userAccount.setNick(nick);
						userAccount.save();
					}
				} else {
					// The first update for an id creates the tadpole at the reported point with an
					// arrow, and queues it for TadpoleQueueWorker only when avatars are shown.
					if (tadpole == null) {
						tadpole = new Tadpole(x, y, session.getProfile());
						tadpole.setUserId(id);
						session.getTadpoles().put(id,
								tadpole);
						Arrow arrow = new Arrow(tadpole,
								camera, session.getDensity());
						session.getArrows().put(id, arrow);

						if (userAccount.isShowAvatar()) {
							synchronized (GameContext.pendingQueue) {
								GameContext.pendingQueue.addLast(tadpole);
								GameContext.pendingQueue.notifyAll();
							}
						}

					} else {
						tadpole.setTargetX(x);
						tadpole.setTargetY(y);
					}
				
					tadpole.setNick(nick);
					tadpole.setSpeed(s);
					tadpole.setGender(sex);
					tadpole.setHeading(heading);
					tadpole.setIdleCount(0);
				}
			}

		} catch (JSONException e) {
			// Fields are read as they are needed, so earlier changes stay: a "w" message with furl
			// and fx but a non-numeric fy keeps the new id and credentials yet loads no feature
			// image.
			Log.d("WebSocket", "", e);
		}

	}

	public void incrementConnectAttempts() {
		connectAttempts = connectAttempts + 1;
	}

	/**
	 * On WebSocket handshake success.
	 */
	@Override
	public void c() {
		Log.d("WebSocket", "on WebSocket connected.");
		connectAttempts = 0;
		{ // tell the UI the connection is up
			Message msg = new Message();
			msg.what = 21;
			handler.sendMessage(msg);
		}
		// connectedLock is GameThread's drawLock, so this wakes the render loop parked in run().
		synchronized (connectedLock) {
			connectedLock.notifyAll();
		}
	}
}
