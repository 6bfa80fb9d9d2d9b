/*
 * Runs WAWebSocketClient against a Java-WebSocket server on a free local port that greets each new
 * connection with "welcome" and stores every text it receives. The client's state is read from its
 * log lines under its tag, so each test waits for a log message before acting.
 */
package com.wa.util.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WAWebSocketClientTest {

	private static final String TAG = "WarfLib:WAWebSocketClient";
	private final List<String> serverGot = new CopyOnWriteArrayList<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private WebSocketServer server;
	private String uri;

	@Before
	public void startServer() throws Exception {
		int port = WASocketTest.freePort();
		server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.send("welcome");
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onMessage(WebSocket conn, String message) {
				serverGot.add(message);
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		server.setReuseAddr(true);
		server.start();
		// start returns before the socket is bound; onStart's latch waits for that.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		uri = "ws://127.0.0.1:" + port;
	}

	@After
	public void stopServer() throws Exception {
		// stop waits up to a second for connections to close.
		server.stop(1000);
	}

	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag(TAG).stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void sendsOnceOpen() throws Exception {
		WAWebSocketClient client = new WAWebSocketClient();
		client.connect(uri);
		WASocketTest.waitFor(() -> logged("onOpen"));
		client.send("hi");
		WASocketTest.waitFor(() -> serverGot.contains("hi"));
		// Incoming text is logged as onTextMessage followed directly by the payload.
		WASocketTest.waitFor(() -> logged("onTextMessagewelcome"));
	}

	@Test
	public void dropsTextBeforeConnect() throws Exception {
		WAWebSocketClient client = new WAWebSocketClient();
		client.send("early");
		// Sending before connect only logs, without throwing.
		assertTrue(logged("WebSocket is not connected"));

		client.connect(uri);
		WASocketTest.waitFor(() -> logged("onOpen"));
		client.send("late");
		WASocketTest.waitFor(() -> serverGot.contains("late"));
		// The exact list shows the early text was never sent later.
		assertEquals(List.of("late"), serverGot);
	}
}
