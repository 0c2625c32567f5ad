/*
 * Stand-in for the WebSocket client library's connection handler (shortened name): the game's
 * listener overrides these callbacks; f calls them.
 */
package a.a.a;

public abstract class j {

	/** The connection opened. */
	public abstract void c();

	/** A text message arrived. */
	public abstract void a(String message);

	/** The connection closed, or could not be made. */
	public abstract void a(int code, String reason);
}
