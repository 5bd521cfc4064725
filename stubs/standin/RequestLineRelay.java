/*
 * Stand-in server: the front door on the public port. The app sends request targets raw ("/[key]Image?[LSQUOTE]=..|||",
 * search text with spaces), which the JDK's HttpServer refuses with 400 before any handler sees them. This relay takes
 * each connection, escapes the characters of the request line that a URI may not hold, passes the request on to the
 * HttpServer on its inner port and the reply back, both marked to close the connection after it. Not part of the app.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RequestLineRelay extends Thread {

	private final ServerSocket socket;
	private final int innerPort;

	public RequestLineRelay(int port, int innerPort) throws IOException {
		super("stand-in relay");
		this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.innerPort = innerPort;
		setDaemon(true);
	}

	public void close() throws IOException {
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread(() -> relay(client), "stand-in relay connection").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try (Socket c = client; Socket inner = new Socket("127.0.0.1", innerPort)) {
			InputStream in = c.getInputStream();
			String head = readHead(in);
			if (head == null) return;
			String[] lines = head.split("\r\n");
			StringBuilder out = new StringBuilder(escapeTarget(lines[0])).append("\r\n");
			int length = 0;
			for (int i = 1; i < lines.length; i++) {
				String name = lines[i].contains(":") ? lines[i].substring(0, lines[i].indexOf(':')).trim() : "";
				if (name.equalsIgnoreCase("Connection")) continue;
				if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(lines[i].substring(lines[i].indexOf(':') + 1).trim());
				out.append(lines[i]).append("\r\n");
			}
			out.append("Connection: close\r\n\r\n");
			OutputStream innerOut = inner.getOutputStream();
			innerOut.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
			byte[] body = new byte[length];
			int read = 0;
			while (read < length) {
				int n = in.read(body, read, length - read);
				if (n < 0) break;
				read += n;
			}
			innerOut.write(body, 0, read);
			innerOut.flush();
			InputStream innerIn = inner.getInputStream();
			OutputStream clientOut = c.getOutputStream();
			String reply = readHead(innerIn);
			if (reply == null) return;
			StringBuilder replyHead = new StringBuilder();
			for (String line : reply.split("\r\n")) {
				if (!line.toLowerCase().startsWith("connection:")) replyHead.append(line).append("\r\n");
			}
			replyHead.append("Connection: close\r\n\r\n");
			clientOut.write(replyHead.toString().getBytes(StandardCharsets.ISO_8859_1));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = innerIn.read(buffer)) > 0) clientOut.write(buffer, 0, n);
			clientOut.flush();
		} catch (IOException e) {
			// the client or the inner server went away; nothing to answer
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b, matched = 0;
		while ((b = in.read()) >= 0) {
			head.write(b);
			matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
			if (matched == 4) return head.toString("ISO-8859-1").trim();
		}
		return null;
	}

	/** "GET /[k]Image?[X]=a b|||  HTTP/1.1" with the target's brackets, bars, quotes and spaces percent-escaped. */
	static String escapeTarget(String requestLine) {
		int first = requestLine.indexOf(' ');
		int last = requestLine.lastIndexOf(' ');
		if (first < 0 || last <= first) return requestLine;
		StringBuilder target = new StringBuilder();
		for (char ch : requestLine.substring(first + 1, last).toCharArray()) {
			if (" []|\"<>{}^`\\".indexOf(ch) >= 0 || ch > 126) target.append(String.format("%%%02X", (int) ch & 0xFF));
			else target.append(ch);
		}
		return requestLine.substring(0, first + 1) + target + requestLine.substring(last);
	}
}
