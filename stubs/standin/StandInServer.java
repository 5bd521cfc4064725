/*
 * Stand-in server: plays the broker's servers (config check, quote server "QC", trading server "ATP", news, push and
 * alerts, web pages) on one port of this machine, for the start and the tests. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer {

	/** The port the shipped settings name. */
	public static final int PORT = 8580;

	/** Where the data files lie, relative to the project folder. */
	public static final String DATA_DIR = "stubs/standin/data";

	/** One family of calls: answers the exchanges whose path it claims, or returns false. */
	public interface Family {
		boolean handle(HttpExchange exchange) throws IOException;
	}

	private static HttpServer server;
	private static RequestLineRelay relay;

	public static synchronized HttpServer start(int port) throws IOException {
		if (server != null) return server;
		final Family[] families = { new QcFamily(), new AtpFamily(), new WebFamily() };
		HttpServer inner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay = new RequestLineRelay(port, inner.getAddress().getPort());
		server = inner;
		server.createContext("/", exchange -> {
			try {
				for (Family family : families) {
					if (family.handle(exchange)) return;
				}
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		relay.start();
		return server;
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
		try {
			if (relay != null) relay.close();
		} catch (IOException e) {
			// already closed
		}
		relay = null;
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("stand-in server on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}
}
