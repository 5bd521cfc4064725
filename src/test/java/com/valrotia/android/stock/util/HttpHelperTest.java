/*
 * Tests HttpHelper's GET calls against an in-process HttpServer set up fresh for each test. The
 * server echoes the raw query string back on normal paths. It answers 404 with a text on /missing
 * and 500 with no body on /failed, to show how error replies are read.
 */
package com.valrotia.android.stock.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; base then reads the actual port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the query; a path under /missing answers 404 with a text of its own, /failed 500 with no body.
		server.createContext("/failed", exchange -> exchange.sendResponseHeaders(500, -1));
		// The root context takes every path that no longer context matches, so /failed still goes
		// to its own handler.
		server.createContext("/", exchange -> {
			boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
			byte[] body = (missing ? "no such page" : "q=" + exchange.getRequestURI().getRawQuery())
					.getBytes(StandardCharsets.UTF_8);
			// The body length is declared up front, so the reply is sent with a fixed length.
			exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void doGetSendsTheParametersAsQueryString() throws IOException {
		// A LinkedHashMap keeps insertion order, so the expected query string has a fixed order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("id", "7");
		params.put("skip", null);
		params.put("name", "ab");
		params.put("text", "a b&c");
		// The null value for skip leaves that parameter out. The space becomes + and & becomes %26
		// in the encoded query.
		assertEquals("q=id=7&name=ab&text=a+b%26c", new HttpHelper().doGet(base + "/page", params, "UTF-8"));
		// With no query at all, getRawQuery returns null and the echo reads q=null.
		assertEquals("q=null", new HttpHelper().get(base + "/page"));
	}

	@Test
	public void doGetReadsAnErrorReplyFromTheErrorStream() throws IOException {
		// The 404 body comes back as the result instead of an exception.
		assertEquals("no such page", new HttpHelper().doGet(base + "/missing", null, "UTF-8"));
		// A 500 reply with no body gives an empty string.
		assertEquals("", new HttpHelper().doGet(base + "/failed", null, "UTF-8"));
	}
}
