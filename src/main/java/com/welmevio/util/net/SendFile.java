package com.welmevio.util.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends the contents of a file to a TCP server and prints what it answers.
 */
public class SendFile {

	protected String fileName;
	protected InetSocketAddress address;
	protected InputStream is;

	public SendFile(String fileName, InetSocketAddress address) {
		this.fileName = fileName;
		this.address = address;
	}

	/** Sends the file (a path, else a classpath resource). */
	public void execute() {
		try {
			is = new BufferedInputStream(new FileInputStream(fileName));
		} catch (IOException e) {
			is = getClass().getClassLoader().getResourceAsStream(fileName);
		}
		try (InputStream in = is) {
			if (in == null)
				throw new IOException("File not found: " + fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			sendMessage(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sends the text, closes the output and prints the reply until the server closes. */
	protected void sendMessage(String message) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(address, 5000);
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(message.getBytes(StandardCharsets.UTF_8));
			out.flush();
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			try {
				while ((n = in.read(buf)) > 0)
					reply.write(buf, 0, n);
			} catch (java.net.SocketTimeoutException e) {
				// print what came
			}
			System.out.println("Reply: " + new String(reply.toByteArray(), StandardCharsets.UTF_8));
		}
	}
}
