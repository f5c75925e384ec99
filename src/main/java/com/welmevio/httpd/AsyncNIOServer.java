/*
 * Serves HTTP from one daemon thread driven by a selector. Each connection gathers bytes in a
 * stream attached to its key until parse finds the full head and the Content-Length body. The
 * handler registered for the exact path, with any query removed, then runs on that same thread. A
 * slow handler therefore delays every other client. Its response is written and the connection
 * closed, so each connection carries one request. Exceptions and unknown paths are answered with
 * the global handler's raw bytes.
 */
package com.welmevio.httpd;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small HTTP server on one selector thread. Each request path is served by the call handler
 * registered for it; the handler writes the body to the response, which is sent when it returns.
 * A failing handler, or a path with no handler, is answered by the global handler (500 by default).
 */
public class AsyncNIOServer {

	/** Serves one request path. */
	public interface CallHandler {
		void handle(HttpTransaction t);
	}

	/** Builds the raw response sent when a request fails. */
	public interface HttpGlobalHandler {
		byte[] handleError(Exception e);
	}

	public static class HttpRequest {
		private final String method;
		private final String path;
		private final Map<String, String> headers;
		private final String body;

		HttpRequest(String method, String path, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		public String getMethod() {
			return method;
		}

		public String getPath() {
			return path;
		}

		public Map<String, String> getHeaders() {
			return headers;
		}

		public String getMessageBody() {
			return body;
		}
	}

	public static class HttpResponse {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final Map<String, Object> headers = new LinkedHashMap<String, Object>();

		public OutputStream getOutputStream() {
			return out;
		}

		public void addHeader(String name, Object value) {
			headers.put(name, value);
		}

		byte[] toBytes() {
			byte[] body = out.toByteArray();
			// The status line is always 200 OK. Any other status can only come from the global
			// handler, after an exception.
			StringBuilder sb = new StringBuilder("HTTP/1.0 200 OK\r\n");
			// The length is filled in only when the handler set none. A 12-byte body gives
			// "Content-Length: 12".
			if (!headers.containsKey("Content-Length")) {
				headers.put("Content-Length", body.length);
			}
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			sb.append("\r\n");
			// The head is encoded in ISO-8859-1, so header characters outside Latin-1 become '?'.
			byte[] head = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
			byte[] ret = new byte[head.length + body.length];
			System.arraycopy(head, 0, ret, 0, head.length);
			System.arraycopy(body, 0, ret, head.length, body.length);
			return ret;
		}
	}

	public static class HttpTransaction {
		private final HttpRequest request;
		private final HttpResponse response = new HttpResponse();

		HttpTransaction(HttpRequest request) {
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		public HttpResponse getResponse() {
			return response;
		}
	}

	public static class Builder {
		private final int port;
		private int backlog = 50;
		private int nioBuffSize = 4096;
		private boolean reuseAddr;

		public Builder(int port) {
			this.port = port;
		}

		public Builder backlog(int backlog) {
			this.backlog = backlog;
			return this;
		}

		public Builder nioBuffSize(int size) {
			this.nioBuffSize = size;
			return this;
		}

		public Builder reuseAddr(boolean reuse) {
			this.reuseAddr = reuse;
			return this;
		}

		public AsyncNIOServer createServer() {
			return new AsyncNIOServer(this);
		}
	}

	private final Builder conf;
	private final Map<String, CallHandler> handlers = new ConcurrentHashMap<String, CallHandler>();
	/**
	 * The default answer ignores the exception and sends 500 with an empty body, also for paths
	 * that have no handler.
	 */
	private HttpGlobalHandler globalHandler = new HttpGlobalHandler() {
		public byte[] handleError(Exception e) {
			return ("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		}
	};

	private AsyncNIOServer(Builder conf) {
		this.conf = conf;
	}

	public void registerCallHandler(String path, CallHandler handler) {
		// Handlers are keyed by exact path, and a later registration replaces an earlier one.
		// ConcurrentHashMap rejects a null path or handler.
		handlers.put(path, handler);
	}

	public void registerGlobalHandler(HttpGlobalHandler handler) {
		this.globalHandler = handler;
	}

	/** Binds the port and serves on a daemon thread. */
	public void execute() throws IOException {
		final Selector selector = Selector.open();
		final ServerSocketChannel server = ServerSocketChannel.open();
		// SO_REUSEADDR is set before bind because it affects binding.
		server.setOption(StandardSocketOptions.SO_REUSEADDR, conf.reuseAddr);
		server.bind(new InetSocketAddress(conf.port), conf.backlog);
		// A channel must be non-blocking before it can register with a selector.
		server.configureBlocking(false);
		server.register(selector, SelectionKey.OP_ACCEPT);
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve(selector, server);
			}
		}, "AsyncNIOServer-" + conf.port);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Selector selector, ServerSocketChannel server) {
		// One buffer serves every connection, because each read's bytes are copied into that
		// connection's stream straight away.
		ByteBuffer buf = ByteBuffer.allocate(conf.nioBuffSize);
		while (server.isOpen()) {
			try {
				selector.select();
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// The key is removed from the selected set; otherwise it would be handled
					// again after the next select.
					it.remove();
					if (key.isAcceptable()) {
						SocketChannel c = server.accept();
						// In non-blocking mode, accept returns null when no connection is pending.
						if (c != null) {
							c.configureBlocking(false);
							// Each connection gets its own empty stream, which collects a request
							// that arrives in pieces.
							c.register(selector, SelectionKey.OP_READ, new ByteArrayOutputStream());
						}
					} else if (key.isReadable()) {
						read(key, buf);
					}
				}
			} catch (IOException e) {
				// The error is logged and the loop goes on while the server channel is open.
				System.err.println("AsyncNIOServer: " + e.getMessage());
			}
		}
	}

	private void read(SelectionKey key, ByteBuffer buf) throws IOException {
		SocketChannel c = (SocketChannel) key.channel();
		ByteArrayOutputStream data = (ByteArrayOutputStream) key.attachment();
		buf.clear();
		int n;
		try {
			n = c.read(buf);
		} catch (IOException e) {
			// A failed read is treated like end of stream, and the connection is dropped.
			n = -1;
		}
		if (n < 0) {
			key.cancel();
			c.close();
			return;
		}
		data.write(buf.array(), 0, n);
		HttpRequest req;
		try {
			// The whole gathered data is parsed again after every read. A malformed head, such as
			// a non-numeric Content-Length, closes the connection without an answer.
			req = parse(data.toByteArray());
		} catch (RuntimeException e) {
			key.cancel();
			c.close();
			return;
		}
		if (req == null) {
			return; // wait for the rest of the request
		}
		key.cancel();
		c.configureBlocking(true);
		byte[] res;
		try {
			// The lookup ignores the method, so GET and POST on one path reach the same handler.
			CallHandler h = handlers.get(req.getPath());
			if (h == null) {
				throw new FileNotFoundException(req.getPath());
			}
			HttpTransaction t = new HttpTransaction(req);
			h.handle(t);
			res = t.getResponse().toBytes();
		} catch (Exception e) {
			// Any Exception from the lookup, the handler or toBytes is turned into the global
			// handler's bytes.
			res = globalHandler.handleError(e);
		}
		try {
			c.write(ByteBuffer.wrap(res));
		} finally {
			c.close();
		}
	}

	/** The request once its head and Content-Length body are complete, else null. */
	private static HttpRequest parse(byte[] data) {
		String s = new String(data, StandardCharsets.ISO_8859_1);
		// The head ends at the first blank line.
		int end = s.indexOf("\r\n\r\n");
		if (end < 0) {
			return null;
		}
		String[] lines = s.substring(0, end).split("\r\n");
		// The request line is split on spaces: "GET /a?x=1 HTTP/1.1" gives method GET and target
		// /a?x=1.
		String[] first = lines[0].split(" ");
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int p = lines[i].indexOf(':');
			if (p > 0) {
				// Header names are trimmed and lowercased; when a header repeats, the last value
				// wins.
				headers.put(lines[i].substring(0, p).trim().toLowerCase(), lines[i].substring(p + 1).trim());
			}
		}
		int len = 0;
		if (headers.containsKey("content-length")) {
			len = Integer.parseInt(headers.get("content-length"));
		}
		// Body bytes available = total - head - 4. With 120 bytes and the head ending at 96, 20
		// are there; a Content-Length of 30 means waiting for more.
		if (data.length - end - 4 < len) {
			return null;
		}
		// The body is decoded as UTF-8 while the head uses ISO-8859-1, and any bytes beyond len
		// are ignored.
		String body = new String(data, end + 4, len, StandardCharsets.UTF_8);
		String path = first.length > 1 ? first[1] : "/";
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		return new HttpRequest(first[0], path, headers, body);
	}
}
