/*
 * Stand-in for the Autobahn Android WebSocket library, which no registry here serves: only the
 * members that WAWebSocketClient uses. The connection itself is Java-WebSocket's client.
 */
package de.tavendo.autobahn;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {

	private WebSocketClient mClient;

	/**
	 * Starts connecting to a ws:// or wss:// uri; the handler hears of the outcome.
	 */
	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (Exception e) {
			throw new WebSocketException("invalid uri: " + wsUri);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
			throw new WebSocketException("unsupported scheme: " + wsUri);
		}
		// Unlike Autobahn, which throws WebSocketException on connect while already connected,
		// this stub just replaces mClient and leaves any earlier client open.
		mClient = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				handler.onOpen();
			}

			@Override
			public void onMessage(String message) {
				handler.onTextMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				handler.onBinaryMessage(payload);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				handler.onClose(code, reason);
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		mClient.connect();
	}

	public void sendTextMessage(String payload) {
		mClient.send(payload);
	}
}
