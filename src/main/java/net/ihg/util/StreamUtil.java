package net.ihg.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/** Stream helpers. */
public class StreamUtil {

	/**
	 * Reads one line (up to '\n') byte by byte, so nothing after it is consumed. stripCR drops a
	 * trailing '\r'; nullAtEnd returns null at the end of the stream when nothing was read (else
	 * the text read so far, possibly empty).
	 */
	public static String readLine(InputStream in, String charset, boolean stripCR, boolean nullAtEnd) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		boolean any = false;
		while ((b = in.read()) >= 0) {
			any = true;
			if (b == '\n') break;
			buf.write(b);
		}
		if (!any && nullAtEnd) return null;
		byte[] bytes = buf.toByteArray();
		int len = bytes.length;
		if (stripCR && len > 0 && bytes[len - 1] == '\r') len--;
		return new String(bytes, 0, len, charset);
	}

	/** The text of the reader to its end (it is closed). */
	public static String toString(Reader r) throws IOException {
		return r == null ? null : FileUtil.readerToString(r);
	}

	public static String toString(InputStream in) throws IOException {
		return in == null ? null : FileUtil.inputStreamToString(in);
	}

	/** The whole stream as bytes (it is closed); a read error is an UncheckedIOException. */
	public static byte[] readStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileUtil.inputStreamToOutputStream(in, out, false);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Copies in to out (in is closed, out stays open). */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		FileUtil.inputStreamToOutputStream(in, out, false);
	}

	/** Drops the bytes already available, without blocking. */
	public static void discardBuffer(InputStream in) throws IOException {
		int n;
		while ((n = in.available()) > 0) in.skip(n);
	}
}
