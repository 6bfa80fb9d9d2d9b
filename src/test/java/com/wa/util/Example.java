/*
 * Prints two system readings, then runs a socket server on a free port and a client that sends one
 * line on connect, waits for the first reply and closes both.
 */
package com.wa.util;

import com.wa.util.socket.WASocketClient;
import com.wa.util.socket.WASocketServer;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library used as an app would use it, under Robolectric as the Android host. Run it with
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		System.out.println("SDK: " + WASystemInfo.getAndroidSDKVersion());
		System.out.println("CPU: " + WASystemInfo.getCPUInfo());

		int port;
		// Binding port 0 lets the system pick a free port; the probe closes at once so
		// WASocketServer can bind that number.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		WASocketServer server = new WASocketServer(port);
		final CountDownLatch answered = new CountDownLatch(1);
		WASocketClient client = new WASocketClient() {
			@Override
			protected void ProcessData(byte[] data, int len) {
				System.out.print("Server answered: " + new String(data, 0, len));
				answered.countDown();
			}
		};
		client.setInit_msg("hello from the example\n");
		client.connect("127.0.0.1", port);
		// The await result is not checked, so a missing reply costs ten seconds instead of failing
		// the run.
		answered.await(10, TimeUnit.SECONDS);
		client.disconnect();
		server.finalize();
	}
}
