/*
 * Pairs WASocketServer with a WASocketClient subclass on a free port. The server's listener adds
 * each received line with the sender's address and port to serverGot, and the client appends every
 * byte it receives to clientGot. Both are filled off the test thread, so they are read through
 * waitFor. The state listener's latches mark connect, loss and connect timeout, and onDisconnected
 * reconnects once reconnectPort is set.
 */
package com.wa.util.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WASocketTest {

	private int port;
	private volatile int reconnectPort;
	private WASocketServer server;
	private final List<String> serverGot = new ArrayList<>();
	private final StringBuffer clientGot = new StringBuffer();
	private final CountDownLatch connected = new CountDownLatch(1);
	private final CountDownLatch disconnected = new CountDownLatch(1);
	private final CountDownLatch connectTimeout = new CountDownLatch(1);

	private final WASocketClient client = new WASocketClient() {
		@Override
		protected void ProcessData(byte[] data, int len) {
			clientGot.append(new String(data, 0, len));
		}
	};

	static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		port = freePort();
		server = new WASocketServer(port);
		server.setOnSocketInfoListener((info, ip, targetPort) -> {
			synchronized (serverGot) {
				serverGot.add(info + " " + ip + " " + targetPort);
			}
		});
		client.setOnSocketStateListener(new WASocketClient.OnSocketStateListener() {
			public void onConnected() {
				connected.countDown();
			}

			public void onDisconnected() {
				disconnected.countDown();
				// A connect started from inside the disconnect callback; the test expects it to
				// run and to report through this same listener.
				if (reconnectPort != 0) {
					client.connect("127.0.0.1", reconnectPort);
				}
			}

			public void onConnectTimeout() {
				connectTimeout.countDown();
			}

			public void onError(String error) {
			}
		});
	}

	@After
	public void tearDown() {
		client.disconnect();
		server.finalize();
	}

	private int serverCount(String line) {
		synchronized (serverGot) {
			// Matching the line plus a space keeps "hello" from also counting lines that merely
			// begin with it.
			return (int) serverGot.stream().filter(s -> s.startsWith(line + " ")).count();
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, ten seconds, then asserts, so a timeout fails on the last
	 * result.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void echoesAndKeepsAlive() throws Exception {
		client.setInit_msg("hello\n");
		client.setKeep_alive_msg("alive\n");
		client.setKeep_alive_interval(1);
		client.connect("127.0.0.1", port);
		assertTrue(connected.await(10, TimeUnit.SECONDS));

		waitFor(() -> serverCount("hello") == 1);
		// The client logs its local port as "bind port:N"; the server must report that same port
		// for the sender.
		String bind = ShadowLog.getLogsForTag("WASocketClient").stream()
				.filter(l -> l.msg.startsWith("bind port:")).findFirst().get().msg;
		synchronized (serverGot) {
			assertEquals("hello 127.0.0.1 " + bind.substring("bind port:".length()), serverGot.get(0));
		}
		waitFor(() -> clientGot.toString().contains("WASocketServer hello\n"));

		client.SendToSocket("ping\n");
		client.SendToSocketSync("ping\n".getBytes());
		// With limit -1, split keeps the empty piece after the last match, so 3 pieces mean
		// exactly two echoes, one from each send call.
		waitFor(() -> clientGot.toString().split("WASocketServer ping\n", -1).length == 3);
		// Interval 1 must yield more than one keep-alive line within ten seconds.
		waitFor(() -> serverCount("alive") > 1);
	}

	@Test
	public void endsAndFails() throws Exception {
		// A client that resets its connection leaves the server listening.
		try (Socket reset = new Socket("127.0.0.1", port)) {
			reset.getOutputStream().write("x\n".getBytes());
			waitFor(() -> serverCount("x") == 1);
			// SO_LINGER 0 makes close send a reset instead of an orderly end.
			reset.setSoLinger(true, 0);
		}
		client.connect("127.0.0.1", port);
		assertTrue(connected.await(10, TimeUnit.SECONDS));
		// A second connect replaces the first connection without reporting it lost.
		client.setInit_msg("again\n");
		client.connect("127.0.0.1", port);
		waitFor(() -> clientGot.toString().contains("WASocketServer again\n"));
		assertEquals(1, disconnected.getCount());
		// A connect made from onDisconnected goes ahead and reports its outcome.
		reconnectPort = freePort();
		// The server is expected to end the connection on "end", firing onDisconnected, whose
		// reconnect to the closed port must end in onConnectTimeout.
		client.SendToSocketSync("end\n");
		assertTrue(disconnected.await(10, TimeUnit.SECONDS));
		assertTrue(connectTimeout.await(15, TimeUnit.SECONDS));
		client.disconnect();
		// A second disconnect with nothing connected must do no harm.
		client.disconnect();
	}
}
