/*
 * Stand-in for the Autobahn Android WebSocket library, which no registry here serves: only the
 * members that WAWebSocketClient uses. Receives the events of a WebSocketConnection; every
 * method does nothing until overridden.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

	public void onOpen() {
	}

	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	public void onRawTextMessage(byte[] payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
