/*
 * Stand-in for the Autobahn Android WebSocket library, which no registry here serves: only the
 * members that WAWebSocketClient uses. Thrown when a connection can't be started.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
