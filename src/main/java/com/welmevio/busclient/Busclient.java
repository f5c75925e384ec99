/*
 * Posts messages to one bus host over HTTP and tracks whether that host answered last. The
 * constructor turns the host into a base URL. post builds the JSON body by hand, quoting the
 * string fields with quote and inserting content as it is, then sends it through open, which sets
 * the timeouts. The connected flag is shared by post and getIsConnected: a successful post sets
 * it, a failed one clears it, and getIsConnected probes the host only while it is false.
 */
package com.welmevio.busclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the cloud message bus of one host. Messages are posted over HTTP as JSON
 * {token, fromid, toid, opid, content} to &lt;host&gt;/post; content is sent as the JSON it holds.
 */
public class Busclient {

	/**
	 * Connect and read timeout in milliseconds, so each is 10 seconds.
	 */
	private static final int TIMEOUT = 10000;

	private final String base;
	private final String token;
	/**
	 * volatile so that a change made by post on one thread is seen by getIsConnected on another.
	 */
	private volatile boolean connected;

	public Busclient(String host, String token) {
		String h = host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host;
		this.base = h.endsWith("/") ? h.substring(0, h.length() - 1) : h;
		this.token = token;
	}

	/** Whether the bus answered the last request; while it did not, each call probes the host. */
	public boolean getIsConnected() {
		if (!connected) {
			try {
				HttpURLConnection c = open("/");
				// Any HTTP status counts as reachable; only an IOException, such as a refused
				// connection or a timeout, marks the bus as down.
				c.getResponseCode();
				c.disconnect();
				connected = true;
			} catch (IOException e) {
				connected = false;
			}
		}
		return connected;
	}

	public void post(String fromid, String toid, String opid, String content) throws IOException {
		// content is not quoted, so it must already be valid JSON; a null content becomes JSON
		// null, and a null id becomes null through quote.
		String json = "{\"token\":" + quote(token) + ",\"fromid\":" + quote(fromid) + ",\"toid\":" + quote(toid)
				+ ",\"opid\":" + quote(opid) + ",\"content\":" + (content == null ? "null" : content) + "}";
		try {
			HttpURLConnection c = open("/post");
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			// The response is read to its end and closed; for codes of 400 and above the error
			// stream is used, which can be null.
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				if (in != null) {
					in.readAllBytes();
				}
			}
			// Any code of 300 or above is a failure, and this throw also clears connected through
			// the catch below.
			if (code >= 300) {
				throw new IOException("Bus answered " + code + " to " + opid);
			}
			connected = true;
		} catch (IOException e) {
			// Cleared before rethrowing, so the next getIsConnected probes the host again.
			connected = false;
			throw e;
		}
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		return c;
	}

	private static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}
}
