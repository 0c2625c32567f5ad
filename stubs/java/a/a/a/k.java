/*
 * Stand-in for the WebSocket client library's exception (shortened name): a connect that cannot
 * start.
 */
package a.a.a;

public class k extends Exception {

	public k(String message) {
		super(message);
	}
}
