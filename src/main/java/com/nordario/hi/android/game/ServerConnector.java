/*
 * Connection loop run on its own thread by GameThread.tryConnect. Each round posts what=20,
 * registers the device by form POST, which may replace the saved user key and hash, then, when the
 * profile is logged in, calls webSocketClient.a with the listener and a Cookie pair built from
 * those credentials and waits on connectLock. Each wake-up counts toward a limit of 15 retries
 * that GameSocketListener.c() resets; past it the loop posts what=-21 and quits. Whatever ends the
 * loop, cleanup calls b() when a() is true and empties the tadpole, arrow and pending-avatar
 * collections.
 */
package com.nordario.hi.android.game;

import a.a.a.aa;
import a.a.a.k;

import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class ServerConnector implements Runnable {

	final GameThread game;
	/**
	 * Set only by requestStop and tested at the top of each round, so a round under way runs on
	 * until its wait is cut short.
	 */
	private boolean stopped;
	private boolean running;
	private final GameSocketListener socketListener;

	ServerConnector(GameThread game) {
		this.game = game;
		stopped = false;
		running = false;
		this.socketListener = new GameSocketListener(game.drawLock,
				game.connectLock, game.uiHandler, game.session, game.camera);
	}

	private void registerOnline() {
		final HttpPost registerClient = new HttpPost(
				"http://game.example/setting/api/online");

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(
				"user_key", game.userAccount
						.getUserKey()));
		nameValuePairs.add(new BasicNameValuePair(
				"user_key_hash",
				game.userAccount.getUserKeyHash()));
		nameValuePairs.add(new BasicNameValuePair(
				"client",
				"android"));
		nameValuePairs.add(new BasicNameValuePair(
				"device_imei",
				game.userAccount.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair(
				"device_brand",
				Build.BRAND));
		nameValuePairs.add(new BasicNameValuePair(
				"device_model",
				Build.MODEL));

		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		try {
			registerClient.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(registerClient);
			StatusLine status = response.getStatusLine();
			// Only a 200 reply holding both "u" and "h" replaces the saved credentials; anything
			// else leaves the profile as it was.
			if (status.getStatusCode() == 200) {
				String data = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				JSONObject obj = (JSONObject) new JSONTokener(data)
						.nextValue();
				if (obj.has("u")
						&& obj.has("h")) {
					game.userAccount
							.setUserKey(obj
									.getString("u"));
					game.userAccount
							.setUserKeyHash(obj
									.getString("h"));
					game.userAccount.save();
				}
			}
			client.getConnectionManager().shutdown();

		} catch (ClientProtocolException e) {
			Log.w("GameApp", e);
		} catch (IOException e) {
			Log.w("GameApp", e);
		} catch (JSONException e) {
			Log.w("GameApp", e);
		}
	}

	public void requestStop() {
		stopped = true;
		// The notify lets a connector blocked in the wait return and then fail the loop test.
		synchronized (game.connectLock) {
			game.connectLock.notifyAll();
		}
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		running = true;
		while (!stopped && game.running && game.connectEnabled) {
			game.connecting = true;
			{ // tell the UI a connection attempt has started
				Message msg = new Message();
				msg.what = 20;
				game.sendMessage(msg);
			}

			registerOnline();
			
			if (game.userAccount.isLoggedIn()) { // start the WebSocket.

				final List<NameValuePair> args = new ArrayList<NameValuePair>(1);
				// Worked: key "abc" and hash "123" give the Cookie value "u=abc;h=123".
				final String cookies = "u=" + game.userAccount.getUserKey()
						+ ";h=" + game.userAccount.getUserKeyHash();
				args.add(new BasicNameValuePair("Cookie", cookies));

				try {
					Log.d("GameApp:Network",  "Status: Try to connected to ws://game.example/ws");
					// Connect while holding the lock, so that a close that comes at once waits for
					// the wait below instead of being missed.
					synchronized (game.connectLock) {
						game.webSocketClient.a("ws://game.example/ws", null,
								socketListener,
								new aa(),
								args);
						Log.d("GameApp",
								"wait for connect or close event to retry...");
						// Returns when GameSocketListener's a(int, String), requestStop or
						// stopGame notifies connectLock.
						game.connectLock.wait();
						Log.d("GameApp", "retry (" + socketListener.getConnectAttempts()
								+ "/15)...");
						// Worked: from 0 the counter allows 15 retries, on values 0 to 14; the
						// 16th wake-up without c() in between sees 15 and gives up.
						if (socketListener.getConnectAttempts() < 15) {
							Thread.sleep(500);
							socketListener.incrementConnectAttempts();
							// Goes straight to the loop test, skipping the 1-second pause, so the
							// next round re-registers after only 500 ms.
							continue;
						} else {
							{ // tell the UI that connecting has failed
								Message msg = new Message();
								msg.what = -21;
								game.sendMessage(msg);
							}
							game.connecting = false;
							break;
						}
					}
				} catch (k e) {
					Log.d("GameApp", "", e);
					continue;
				} catch (InterruptedException e) {
					Log.w("GameApp", "", e);
					continue;
				}

			}

			// Reached only when not logged in, since every path in the logged-in branch continues
			// or breaks.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.w("GameApp", e);
			}
		}
		running = false;
		if (game.webSocketClient.a()) {
			game.webSocketClient.b();
		}

		game.session.getTadpoles().clear();
		game.session.getArrows().clear();
		synchronized (GameContext.pendingQueue) {
			GameContext.pendingQueue.clear();
		}
	}

}
