/*
 * Connects to a host and port, reads whatever the peer sends and prints it as text. main takes the
 * host, port and connect timeout from the command line. execute() does a single connect-read-close
 * cycle and reports each failure as a console message rather than an exception.
 */
package com.welmevio.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import net.ihg.util.FileUtil;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class SocketGet {

	private InetSocketAddress address;
	private int timeout;

	public SocketGet(InetSocketAddress address, int timeout) {
		this.address = address;
		this.timeout = timeout;
	}

	public void execute() {
		Socket socket = new Socket();
		// The specific catches come first, so refused connections and timeouts get their own
		// messages, while any other error prints only its message.
		try {

			// Reads use a fixed 2000 ms timeout, separate from the connect timeout given to the
			// constructor (1500 ms by default in main).
			socket.setSoTimeout(2000);
			socket.connect(address, timeout);

			socket.getOutputStream();

			InputStream is = new BufferedInputStream(socket.getInputStream());
			String s = FileUtil.inputStreamToString(is);
			System.out.println("Socket content: " + s);
		} catch (ConnectException cex) {
			System.out.println("ConnectException connecting to: " + address);
		} catch (SocketTimeoutException cex) {
			System.out.println("SocketTimeoutException connecting to: " + address);
		} catch (Exception e) {
			System.out.println("Error getting GetInfo command: "
					+ e.getMessage());
		} finally {
			// The socket is closed on every path, including after a failure.
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();

		parser.addStringOption("h", "host", "Host name or IP address", true,
				false);
		parser.addIntegerOption("p", "port", "Port of remote host", true, false);
		parser.addIntegerOption("t", "timeout", "Timeout", true, false);

		String address;
		int port;
		int timeout;
		try {
			parser.parse(args);

			address = parser.getStringOptionValue("h", null);
			port = parser.getIntegerOptionValue("p", 3000);
			timeout = parser.getIntegerOptionValue("t", 1500);
		} catch (OptionException e) {
			e.printStackTrace();
			return;
		}
		SocketGet app = new SocketGet(new InetSocketAddress(address, port),
				timeout);
		app.execute();

	}

}
