/*
 * Stand-in for the game's server, which is not rebuilt here. It serves, on 127.0.0.1:80, only what
 * the app calls: registration, the /ws game socket, avatars, profile updates and the feature
 * images, keeping its users in memory. NanoWSD does the HTTP, form parsing and WebSocket framing.
 * Tests start it in the test JVM; a hosts file points game.example and images.example here.
 */
package gameserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer extends NanoWSD {

	/** Words that a nick may not hold. */
	static final List<String> RESERVED = Arrays.asList("admin", "system");

	/** The feature image URL that the welcome carries; "" lets the app pick its own. */
	public String featureUrl = "";
	public int featureX = 120;
	public int featureY = 80;

	final Map<String, User> users = new ConcurrentHashMap<String, User>();
	final List<Player> players = new CopyOnWriteArrayList<Player>();
	private int lastId = 0;

	public static class User {
		public String id, key, hash, nick, gender = "unknown";
		public boolean showAvatar = true;
		public byte[] avatar;
		public double x, y, a, m;
	}

	public GameServer() {
		super("127.0.0.1", 80);
	}

	public GameServer begin() throws IOException {
		start(0, true);
		return this;
	}

	public User user(String id) {
		for (User user : users.values()) {
			if (user.id.equals(id)) {
				return user;
			}
		}
		return null;
	}

	static String hash(String key) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(("pond:" + key).getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user whose key and hash match, else null. */
	User known(String key, String hash) {
		User user = key == null ? null : users.get(key);
		return user != null && user.hash.equals(hash) ? user : null;
	}

	public synchronized User register(String key, String hash) {
		User user = known(key, hash);
		if (user == null) {
			user = new User();
			user.id = String.valueOf(++lastId);
			user.key = UUID.randomUUID().toString();
			user.hash = hash(user.key);
			user.nick = "tadpole" + user.id;
			users.put(user.key, user);
		}
		return user;
	}

	/** The user whose pair the socket's cookie "u=KEY;h=HASH" carries, else null. */
	User player(IHTTPSession handshake) {
		Map<String, String> cookie = new HashMap<String, String>();
		String raw = handshake.getHeaders().get("cookie");
		for (String part : (raw == null ? "" : raw).split(";")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2) {
				cookie.put(pair[0], pair[1]);
			}
		}
		return known(cookie.get("u"), cookie.get("h"));
	}

	@Override
	public Response serve(IHTTPSession session) {
		if (isWebsocketRequested(session) && player(session) == null) {
			return status(Response.Status.FORBIDDEN);
		}
		return super.serve(session);
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		String[] path = session.getUri().substring(1).split("/");
		String uri = session.getUri();
		try {
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == Method.POST) {
				session.parseBody(files);
			}
			Map<String, String> form = session.getParms();
			if (uri.equals("/setting/api/online")) {
				User user = register(form.get("user_key"), form.get("user_key_hash"));
				return newFixedLengthResponse(Response.Status.OK, "application/json",
						new JSONObject().put("u", user.key).put("h", user.hash).toString());
			}
			if (uri.startsWith("/avatar/user/small/36/") && path.length == 5) {
				User user = user(path[4]);
				return user == null || user.avatar == null ? status(Response.Status.NOT_FOUND) : png(user.avatar);
			}
			if (uri.startsWith("/static/images/") && path.length == 3) {
				File file = new File("stubs/images", path[2]);
				return file.isFile() ? png(Files.readAllBytes(file.toPath())) : status(Response.Status.NOT_FOUND);
			}
			if (uri.startsWith("/setting/api/") && path.length >= 5) {
				User user = known(path[path.length - 2], path[path.length - 1]);
				if (user == null) {
					return status(Response.Status.FORBIDDEN);
				}
				if (uri.startsWith("/setting/api/update/")) {
					user.gender = form.get("gender");
					user.showAvatar = "yes".equals(form.get("show_avatar"));
					String nick = form.get("nick");
					for (String word : RESERVED) {
						if (nick.toLowerCase().contains(word)) {
							return status(Response.Status.PRECONDITION_FAILED);
						}
					}
					user.nick = nick;
					return status(Response.Status.OK);
				}
				if (uri.startsWith("/setting/api/avatar/upload/") && files.containsKey("avatar_file")) {
					user.avatar = Files.readAllBytes(new File(files.get("avatar_file")).toPath());
					return status(Response.Status.OK);
				}
				if (uri.startsWith("/setting/api/avatar/clear/")) {
					user.avatar = null;
					return status(Response.Status.OK);
				}
			}
		} catch (IOException | ResponseException | JSONException e) {
			return status(Response.Status.BAD_REQUEST);
		}
		return status(Response.Status.NOT_FOUND);
	}

	static Response status(Response.IStatus status) {
		return newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
	}

	static Response png(byte[] bytes) {
		return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(bytes), bytes.length);
	}

	void broadcast(JSONObject message, Player except) {
		for (Player player : players) {
			if (player != except && player.isOpen()) {
				try {
					player.send(message.toString());
				} catch (IOException e) {
					// The socket's own close tells the others.
				}
			}
		}
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new Player(handshake);
	}

	/** One open game socket. */
	class Player extends WebSocket {
		final User user;

		Player(IHTTPSession handshake) {
			super(handshake);
			user = player(handshake);
		}

		@Override
		protected void onOpen() {
			players.add(this);
			try {
				send(new JSONObject().put("t", "w").put("i", user.id).put("furl", featureUrl)
						.put("fx", featureX).put("fy", featureY).toString());
			} catch (IOException | JSONException e) {
				onException(new IOException(e));
			}
		}

		@Override
		protected void onMessage(WebSocketFrame frame) {
			try {
				JSONObject in = new JSONObject(frame.getTextPayload());
				if ("u".equals(in.getString("t"))) {
					user.x = in.getDouble("x");
					user.y = in.getDouble("y");
					user.a = in.getDouble("a");
					user.m = in.getDouble("m");
					if (in.has("n")) {
						user.nick = in.getString("n");
					}
					String gender = "male".equals(user.gender) ? "m" : "female".equals(user.gender) ? "f" : "u";
					broadcast(new JSONObject().put("t", "u").put("i", user.id).put("n", user.nick).put("x", user.x)
							.put("y", user.y).put("a", user.a).put("m", user.m).put("g", gender), null);
				} else if ("m".equals(in.getString("t"))) {
					broadcast(new JSONObject().put("t", "m").put("i", user.id).put("m", in.getString("m")), null);
				}
			} catch (JSONException e) {
				// A message that is not the game's JSON is dropped.
			}
		}

		@Override
		protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			if (players.remove(this)) {
				try {
					broadcast(new JSONObject().put("t", "c").put("i", user.id), this);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException exception) {
		}
	}
}
