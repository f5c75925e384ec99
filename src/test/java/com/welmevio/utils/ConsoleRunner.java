/*
 * Swaps System.in and System.out for a scripted input and a byte buffer, runs the console on a
 * daemon thread, and polls the buffer every 20 ms until the expected text appears, the thread ends
 * or the deadline passes. The original streams are put back whether or not the wait succeeds.
 */
package com.welmevio.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a console in a daemon thread with the given typed input (then a stdin that never ends) and
 * returns what it printed once expect shows up or the timeout passes.
 */
public class ConsoleRunner {

	public static String run(String input, String expect, long timeoutMs, Runnable console) throws InterruptedException {
		final byte[] typed = input.getBytes(StandardCharsets.UTF_8);
		InputStream in = new InputStream() {
			int pos;

			public synchronized int read() {
				// Once the typed bytes run out, read blocks instead of returning -1, so the
				// console never sees end of input; only an interrupt gets -1.
				while (pos >= typed.length) {
					try {
						wait();
					} catch (InterruptedException e) {
						return -1;
					}
				}
				return typed[pos++] & 0xFF;
			}

			public synchronized int read(byte[] b, int off, int len) {
				if (len == 0)
					return 0;
				int n = 0;
				// The first byte goes through read(), so an empty script blocks here; the rest are
				// copied only while typed bytes remain.
				b[off + n++] = (byte) read();
				while (n < len && pos < typed.length)
					b[off + n++] = typed[pos++];
				return n;
			}
		};
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(in);
		System.setOut(new PrintStream(out, true));
		try {
			Thread t = new Thread(console, "console");
			t.setDaemon(true);
			t.start();
			long end = System.currentTimeMillis() + timeoutMs;
			while (System.currentTimeMillis() < end && t.isAlive() && !text(out).contains(expect))
				Thread.sleep(20);
			// Gives output printed just after the expected text time to reach the buffer.
			Thread.sleep(50);
			return text(out);
		} finally {
			System.setOut(oldOut);
			System.setIn(oldIn);
		}
	}

	private static String text(ByteArrayOutputStream out) {
		synchronized (out) {
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
