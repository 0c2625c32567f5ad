/*
 * Stand-in for the WebSocket client library that the game was built with (kept under its
 * shortened name): the connection. It hands every call on to Java-WebSocket, a new client per
 * connect, with the extra request headers sent in the handshake.
 */
package a.a.a;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class f {

	private WebSocketClient client;

	/** Whether the connection is open. */
	public boolean a() {
		return client != null && client.isOpen();
	}

	/** Sends a text message. */
	public void a(String text) {
		client.send(text);
	}

	/** Connects in the background; the handler hears of open, messages and close. */
	public synchronized void a(String uri, String[] protocols, final j handler, aa options,
			List<? extends NameValuePair> headers) throws k {
		if (a()) {
			throw new k("already connected");
		}
		Map<String, String> httpHeaders = new HashMap<String, String>();
		if (headers != null) {
			for (NameValuePair header : headers) {
				httpHeaders.put(header.getName(), header.getValue());
			}
		}
		try {
			client = new WebSocketClient(new URI(uri), httpHeaders) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					handler.c();
				}

				@Override
				public void onMessage(String message) {
					handler.a(message);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					handler.a(code, reason);
				}

				@Override
				public void onError(Exception ex) {
				}
			};
		} catch (URISyntaxException e) {
			throw new k(e.getMessage());
		}
		client.connect();
	}

	/** Disconnects. */
	public void b() {
		if (client != null) {
			client.close();
		}
	}
}
