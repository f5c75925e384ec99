package com.welmevio.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A scripted telnet dialogue with a device. The script is the classpath resource
 * META-INF/telnet/&lt;name&gt;.txt: one step a line, "send:TEXT" (sent with CR LF) or
 * "expect:TEXT" (waits until the device has sent TEXT); '#' lines are comments. In sent text,
 * ${key} is a value of execute's map and ${now:PATTERN} the current time in a SimpleDateFormat
 * pattern.
 */
public class VersionedTelnetConversation {

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final int TIMEOUT = 10000;

	private final String name;
	private final String host;
	private final int port;
	private final List<String> steps;
	private Socket socket;

	private VersionedTelnetConversation(String name, String host, int port, List<String> steps) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.steps = steps;
	}

	/** The conversation named name with host:port; its script is read from the classpath. */
	public static VersionedTelnetConversation load(String name, String host, int port) {
		List<String> steps = new ArrayList<String>();
		InputStream in = VersionedTelnetConversation.class.getClassLoader().getResourceAsStream("META-INF/telnet/" + name + ".txt");
		if (in != null) {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null)
					if (line.trim().length() > 0 && !line.trim().startsWith("#"))
						steps.add(line);
			} catch (IOException e) {
				steps.clear();
			}
		}
		return new VersionedTelnetConversation(name, host, port, steps);
	}

	/** Opens the connection; returns the device's greeting, or null when the script is missing. */
	public String connect() throws SocketException, UnknownHostException, IOException {
		if (steps.isEmpty())
			return null;
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		return read(null);
	}

	/** Runs the script; returns everything the device sent, or null when a step failed. */
	public String execute(Map<String, String> vars) throws IOException {
		if (socket == null)
			return null;
		StringBuilder all = new StringBuilder();
		try {
			OutputStream out = socket.getOutputStream();
			for (String step : steps) {
				if (step.startsWith("send:")) {
					out.write((replace(step.substring(5), vars) + "\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} else if (step.startsWith("expect:")) {
					String got = read(step.substring(7));
					if (got == null)
						return null;
					all.append(got);
				}
			}
			return all.toString();
		} finally {
			socket.close();
			socket = null;
		}
	}

	private static String replace(String s, Map<String, String> vars) {
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			String v = key.startsWith("now:") ? new SimpleDateFormat(key.substring(4)).format(new Date())
					: vars != null && vars.get(key) != null ? vars.get(key) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Reads until expected has arrived (null: what is there within a short wait). */
	private String read(String expected) throws IOException {
		InputStream in = socket.getInputStream();
		StringBuilder sb = new StringBuilder();
		long end = System.currentTimeMillis() + TIMEOUT;
		byte[] buf = new byte[1024];
		while (System.currentTimeMillis() < end) {
			if (expected == null && sb.length() > 0 && in.available() == 0)
				break;
			int n;
			try {
				n = in.read(buf);
			} catch (java.net.SocketTimeoutException e) {
				break;
			}
			if (n < 0)
				break;
			for (int i = 0; i < n; i++)
				if (buf[i] >= 0) // telnet option bytes (IAC...) are negative: skipped
					sb.append((char) buf[i]);
			if (expected != null && sb.indexOf(expected) >= 0)
				return sb.toString();
		}
		return expected == null ? sb.toString() : null;
	}

	public String toString() {
		return "TelnetConversation[" + name + " " + host + ":" + port + "]";
	}
}
