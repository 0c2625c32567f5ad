/*
 * Stand-in for the WebSocket client library's connection options (shortened name); the game
 * passes the defaults, which Java-WebSocket's own defaults serve.
 */
package a.a.a;

public class aa {
}
