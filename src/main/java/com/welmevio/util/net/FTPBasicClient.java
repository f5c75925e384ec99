/*
 * A Builder holds the host, port, credentials and timeout, and buildClient makes a client that
 * keeps them. connect opens the control socket, reads the greeting, logs in and switches to binary
 * type; createDir and appendFile then send commands over that connection, so connect must come
 * first. Each command goes through command and reply, which store the final reply line in last for
 * error messages and PASV parsing. The public methods are synchronized because they share the
 * socket, reader and writer.
 */
package com.welmevio.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small FTP client (RFC 959, passive mode, binary): log in, create directories and append
 * to files.
 */
public class FTPBasicClient {

	/**
	 * Finds the six numbers of a 227 reply: four address parts, then the high and low bytes of the
	 * port.
	 */
	private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

	public static class Builder {
		private final InetAddress host;
		private int port = 21;
		private String username = "anonymous";
		private char[] password = new char[0];
		private int timeout = 10000;

		public Builder(InetAddress host) {
			this.host = host;
		}

		public Builder setPort(int port) {
			this.port = port;
			return this;
		}

		public Builder setUsername(String username) {
			if (username != null)
				this.username = username;
			return this;
		}

		public Builder setPassword(char[] password) {
			if (password != null)
				this.password = password;
			return this;
		}

		public Builder setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public FTPBasicClient buildClient() {
			return new FTPBasicClient(this);
		}
	}

	private final Builder conf;
	private Socket control;
	private BufferedReader in;
	private Writer out;

	private FTPBasicClient(Builder conf) {
		this.conf = conf;
	}

	public synchronized boolean isConnected() {
		return control != null && control.isConnected() && !control.isClosed();
	}

	/** Connects and logs in. */
	public synchronized void connect() throws IOException {
		// Any earlier session is closed first, so calling connect again starts over.
		disconnect();
		control = new Socket();
		control.connect(new java.net.InetSocketAddress(conf.host, conf.port), conf.timeout);
		// The timeout also bounds every reply read, so a silent server gives a
		// SocketTimeoutException instead of a hang.
		control.setSoTimeout(conf.timeout);
		in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
		try {
			expect(reply(), 2);
			// A 3xx reply to USER asks for a password; a 2xx reply means the user is logged in and
			// PASS is skipped.
			int code = command("USER " + conf.username);
			if (code / 100 == 3)
				code = command("PASS " + new String(conf.password));
			if (code / 100 != 2)
				throw new IOException("FTP login refused: " + last);
			expect(command("TYPE I"), 2);
		} catch (IOException e) {
			// A failed login still closes the socket and nulls the fields, so isConnected is false
			// afterwards.
			disconnect();
			throw e;
		}
	}

	public synchronized void disconnect() {
		if (control == null)
			return;
		try {
			// QUIT is sent and its reply awaited as far as possible; a failure here does not stop
			// the socket from closing.
			if (out != null)
				command("QUIT");
		} catch (IOException e) {
			// closing anyway
		}
		try {
			control.close();
		} catch (IOException e) {
			// ignore
		}
		control = null;
		in = null;
		out = null;
	}

	/** Creates the directory; false when the server refuses (e.g. it exists). */
	public synchronized boolean createDir(String dir) throws IOException {
		return command("MKD " + dir) / 100 == 2;
	}

	/** Appends the stream to the remote file (created if missing); false when refused. */
	public synchronized boolean appendFile(String remote, InputStream data) throws IOException {
		int code = command("PASV");
		if (code != 227)
			return false;
		Matcher m = PASV.matcher(last);
		if (!m.find())
			throw new IOException("Bad PASV reply: " + last);
		String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
		// The port is p1·256 + p2, e.g. a reply ending ",19,137" gives 19·256 + 137 = 5001.
		int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		// The data socket is connected before APPE is sent. Closing it at the end of this block
		// tells the server the data has ended, after which the final reply is read.
		try (Socket ds = new Socket()) {
			ds.connect(new java.net.InetSocketAddress(host, port), conf.timeout);
			code = command("APPE " + remote);
			// The server must first answer with a 1xx preliminary reply before data is sent.
			if (code / 100 != 1)
				return false;
			OutputStream os = ds.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Copies until read returns -1 (or 0) at the end of the stream.
			while ((n = data.read(buf)) > 0)
				os.write(buf, 0, n);
			os.flush();
		}
		return reply() / 100 == 2;
	}

	/**
	 * The final line of the latest reply.
	 */
	private String last;

	private int command(String cmd) throws IOException {
		out.write(cmd + "\r\n");
		out.flush();
		return reply();
	}

	/** Reads a reply (multi line replies included); returns its code. */
	private int reply() throws IOException {
		String line = in.readLine();
		if (line == null || line.length() < 3)
			throw new IOException("FTP connection closed");
		String code = line.substring(0, 3);
		// A "-" after the code opens a multi line reply, which ends at a line with the same code
		// followed by a space, or by nothing.
		if (line.length() > 3 && line.charAt(3) == '-') {
			while ((line = in.readLine()) != null && !(line.startsWith(code) && (line.length() == 3 || line.charAt(3) == ' ')))
				;
			if (line == null)
				throw new IOException("FTP connection closed");
		}
		last = line;
		// A code that is not numeric throws NumberFormatException.
		return Integer.parseInt(code);
	}

	private void expect(int code, int cls) throws IOException {
		// cls is the first digit of the reply code, e.g. 2 accepts 200 to 299.
		if (code / 100 != cls)
			throw new IOException("Unexpected FTP reply: " + last);
	}
}
