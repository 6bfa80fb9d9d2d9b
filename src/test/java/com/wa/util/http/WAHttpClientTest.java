/*
 * Runs WAHttpClient's static calls against a JDK HttpServer on a free local port. The one handler
 * records what each request brought into volatile fields, since it runs on the server's threads.
 * It then answers with the status, body, Last-Modified and delay that the test set beforehand.
 * Each test checks both what was sent and what the call returned.
 */
package com.wa.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WAHttpClientTest {

	private HttpServer server;
	private String base;

	// What the server got last
	private volatile String method;
	private volatile String rawPath;
	private volatile String contentType;
	private volatile String testHeader;
	private volatile String body;

	// What it answers
	private int status = 200;
	private String reply = "hello";
	private String lastModified;
	private long delay;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Everything is recorded before the delay, so a request that times out on the client side
		// still leaves its values.
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			rawPath = exchange.getRequestURI().getRawPath();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			testHeader = exchange.getRequestHeaders().getFirst("X-Test");
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			exchange.getResponseHeaders().add("X-Reply", "yes");
			if (lastModified != null) {
				exchange.getResponseHeaders().add("Last-Modified", lastModified);
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			boolean head = method.equals("HEAD");
			// HEAD answers with length -1, which tells HttpServer to send no body.
			exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
			if (!head) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void get() throws Exception {
		// The stale text must be replaced, not appended to.
		StringBuffer data = new StringBuffer("stale");
		assertEquals(200, WAHttpClient.Get(base + "/g", new WAHeader[] {new WAHeader("X-Test", "1")}, data));
		assertEquals("GET", method);
		assertEquals("1", testHeader);
		assertEquals("hello", data.toString());

		List<WAHeader> rspHeaders = new ArrayList<>();
		assertEquals(200, WAHttpClient.Get(base + "/g", null, data, rspHeaders));
		// HttpServer normalises header names to one capital followed by lower case, so the name is
		// matched ignoring case.
		assertTrue(rspHeaders.stream().anyMatch(h -> h.name.equalsIgnoreCase("X-Reply") && h.value.equals("yes")));
	}

	@Test
	public void getFailures() throws Exception {
		status = 404;
		StringBuffer data = new StringBuffer("stale");
		// A 404 comes back as the status and still clears the buffer.
		assertEquals(404, WAHttpClient.Get(base + "/missing", null, data));
		assertEquals("", data.toString());

		int closedPort;
		try (ServerSocket probe = new ServerSocket(0)) {
			closedPort = probe.getLocalPort();
		}
		// The probe is closed, so nothing listens on that port and the refused connection is
		// expected to give 0.
		assertEquals(0, WAHttpClient.Get("http://127.0.0.1:" + closedPort + "/", null, data));
	}

	@Test
	public void post() {
		StringBuffer data = new StringBuffer();
		// The server decodes the body as UTF-8, so é must be sent in UTF-8 to compare equal.
		assertEquals(200, WAHttpClient.Post(base + "/p", null, "héllo", data));
		assertEquals("POST", method);
		assertEquals("héllo", body);
		assertEquals("hello", data.toString());
	}

	@Test
	public void postJsonSetsItsContentType() throws Exception {
		JSONObject json = new JSONObject().put("k", "v");
		// A caller's Content-Type is expected to give way to the JSON one, while other headers
		// pass through.
		WAHeader[] headers = {new WAHeader("Content-Type", "text/plain"), new WAHeader("X-Test", "2")};
		assertEquals(200, WAHttpClient.PostJson(base + "/j", headers, json, new StringBuffer()));
		assertEquals("POST", method);
		assertEquals("application/json; charset=utf-8", contentType);
		assertEquals("2", testHeader);
		assertEquals(json.toString(), body);
	}

	@Test
	public void deleteCarriesABody() throws Exception {
		StringBuffer data = new StringBuffer();
		// The server reads a body from the DELETE, so the entity must go out with it.
		assertEquals(200, WAHttpClient.Delete(base + "/d", null, "gone", data));
		assertEquals("DELETE", method);
		assertEquals("gone", body);
		assertEquals("hello", data.toString());

		JSONObject json = new JSONObject().put("id", 7);
		assertEquals(200, WAHttpClient.DeleteJson(base + "/d", json, data));
		assertEquals("DELETE", method);
		assertEquals(json.toString(), body);
		assertEquals("application/json; charset=utf-8", contentType);
	}

	@Test
	public void headLastModified() {
		lastModified = "Tue, 15 Dec 2026 10:00:00 GMT";
		// The space and brackets must be percent-encoded; the raw path shows lowercase hex digits.
		assertEquals(lastModified, WAHttpClient.GetHttpHeadLastModified(base + "/a b[1]"));
		assertEquals("HEAD", method);
		assertEquals("/a%20b%5b1%5d", rawPath);

		lastModified = null;
		assertNull(WAHttpClient.GetHttpHeadLastModified(base + "/h"));

		lastModified = "Tue, 15 Dec 2026 10:00:00 GMT";
		status = 404;
		// A 404 gives null even though the header is present.
		assertNull(WAHttpClient.GetHttpHeadLastModified(base + "/h"));
	}

	@Test
	public void socketTimeout() {
		// The one-second delay outlasts the 200 ms socket timeout, so Get is expected to give 0.
		delay = 1000;
		WAHttpClient.setSocketTimeout(200);
		try {
			assertEquals(0, WAHttpClient.Get(base + "/slow", null, new StringBuffer()));
		} finally {
			// The timeout is static, so it is put back for the tests that follow.
			WAHttpClient.setSocketTimeout(20000);
		}
	}
}
