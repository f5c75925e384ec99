/*
 * Reads and writes fixed-width numbers in byte arrays through the shared get and set loops, and
 * writes decimal numbers as ASCII bytes using a precomputed power-of-ten table instead of building
 * Strings. Multi-byte readers default to big endian, and the multi-byte writers have no byte-order
 * option and are always big endian. The exportAsASCII overloads format into a scratch array
 * through addAsASCII, then copy the used bytes to the stream or buffer.
 */
package com.welmevio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads and writes numbers in byte arrays (big endian unless told otherwise), and writes numbers
 * as ASCII decimal text without building Strings.
 */
public class ByteUtil {

	/**
	 * Holds 10^0 through 10^18, the largest powers of ten that fit in a long; addAsASCII uses them
	 * to count digits and to extract each one.
	 */
	public static final long[] POWERS_OF_10 = new long[19];
	static {
		POWERS_OF_10[0] = 1;
		for (int i = 1; i < POWERS_OF_10.length; i++)
			POWERS_OF_10[i] = POWERS_OF_10[i - 1] * 10;
	}

	private ByteUtil() {
	}

	// ---- binary get/set ----

	public static byte getByte(byte[] b, int offset) {
		return b[offset];
	}

	public static void setByte(byte[] b, byte value, int offset) {
		b[offset] = value;
	}

	/** Bit number bit (0 = least significant) of the byte at offset. */
	public static boolean getBoolean(byte[] b, int offset, int bit) {
		return (b[offset] & (1 << bit)) != 0;
	}

	public static short getShort(byte[] b, int offset) {
		// Each byte is masked with 0xFF before shifting so sign extension cannot leak into the
		// high bits; the final cast keeps the signed 16-bit value.
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}

	public static void setShort(byte[] b, short value, int offset) {
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	public static int getInt(byte[] b, int offset) {
		return getInt(b, offset, true);
	}

	public static int getInt(byte[] b, int offset, boolean bigEndian) {
		return (int) get(b, offset, 4, bigEndian);
	}

	public static void setInt(byte[] b, int value, int offset) {
		set(b, value, offset, 4);
	}

	public static long getLong(byte[] b, int offset) {
		return getLong(b, offset, true);
	}

	public static long getLong(byte[] b, int offset, boolean bigEndian) {
		return get(b, offset, 8, bigEndian);
	}

	public static void setLong(byte[] b, long value, int offset) {
		set(b, value, offset, 8);
	}

	public static float getFloat(byte[] b, int offset) {
		return Float.intBitsToFloat(getInt(b, offset));
	}

	public static void setFloat(byte[] b, float value, int offset) {
		setInt(b, Float.floatToIntBits(value), offset);
	}

	private static long get(byte[] b, int offset, int len, boolean bigEndian) {
		long v = 0;
		for (int i = 0; i < len; i++) {
			// Big endian walks forward from offset and little endian walks backward, so the first
			// byte read is always the most significant; for example, bytes 01 02 03 04 give
			// 0x01020304 or 0x04030201.
			int idx = bigEndian ? offset + i : offset + len - 1 - i;
			v = (v << 8) | (b[idx] & 0xFF);
		}
		return v;
	}

	private static void set(byte[] b, long value, int offset, int len) {
		// Fills from the last byte backward with the low byte of value, shifting unsigned so a
		// negative value does not smear sign bits; the layout is big endian.
		for (int i = len - 1; i >= 0; i--) {
			b[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static byte[] getByteArray(byte[] b, int offset, int length) {
		return Arrays.copyOfRange(b, offset, offset + length);
	}

	public static void setByteArray(byte[] dest, byte[] src, int offset) {
		System.arraycopy(src, 0, dest, offset, src.length);
	}

	public static byte[] copy(byte[] b) {
		return b == null ? null : b.clone();
	}

	/** length bytes from offset; with zeroPad, bytes past the end of b are 0 instead of an error. */
	public static byte[] copy(byte[] b, int offset, int length, boolean zeroPad) {
		byte[] r = new byte[length];
		// With zeroPad, only the bytes that exist are copied: b of length 4, offset 2 and length 5
		// give n = 2 and three trailing zeros; without zeroPad, a range past the end makes
		// arraycopy throw.
		int n = zeroPad ? Math.max(0, Math.min(length, b.length - offset)) : length;
		System.arraycopy(b, offset, r, 0, n);
		return r;
	}

	public static boolean isEquals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** True when a[offset..offset+length) equals the whole of b. */
	public static boolean isEquals(byte[] a, int offset, int length, byte[] b) {
		// Checking the lengths first lets a mismatched or overrunning range return false instead
		// of throwing from the ranged Arrays.equals.
		if (a == null || b == null || b.length != length || offset + length > a.length)
			return false;
		return Arrays.equals(a, offset, offset + length, b, 0, length);
	}

	/** Null, empty or all zeros. */
	public static boolean isVoid(byte[] b) {
		if (b == null)
			return true;
		for (byte x : b)
			if (x != 0)
				return false;
		return true;
	}

	/** Words to bytes, big endian. */
	public static byte[] fromShortArray(short[] words) {
		byte[] r = new byte[words.length * 2];
		for (int i = 0; i < words.length; i++)
			setShort(r, words[i], i * 2);
		return r;
	}

	/** Bytes to words, big endian; an odd last byte is the high half of the last word. */
	public static short[] toShortArray(byte[] b) {
		short[] r = new short[(b.length + 1) / 2];
		for (int i = 0; i < b.length; i++)
			r[i / 2] |= (short) ((b[i] & 0xFF) << (i % 2 == 0 ? 8 : 0));
		return r;
	}

	// ---- ASCII decimal ----

	/** Writes value in decimal at offset; returns the bytes written. */
	public static int addAsASCII(long value, byte[] b, int offset) {
		// Negating Long.MIN_VALUE overflows back to itself, so that one value is formatted through
		// Long.toString.
		if (value == Long.MIN_VALUE)
			return addAsASCII(Long.toString(value).getBytes(), b, offset);
		int i = offset;
		if (value < 0) {
			b[i++] = '-';
			value = -value;
		}
		// Counts digits by comparing against successive powers: 305 passes 10 and 100 but not
		// 1000, giving 3, then writes 3, 0, 5 and returns 3 (4 for -305).
		int digits = 1;
		while (digits < POWERS_OF_10.length && value >= POWERS_OF_10[digits])
			digits++;
		for (int d = digits - 1; d >= 0; d--) {
			b[i++] = (byte) ('0' + (value / POWERS_OF_10[d]) % 10);
		}
		return i - offset;
	}

	public static int addAsASCII(int value, byte[] b, int offset) {
		return addAsASCII((long) value, b, offset);
	}

	public static int addAsASCII(short value, byte[] b, int offset) {
		return addAsASCII((long) value, b, offset);
	}

	public static int addAsASCII(char c, byte[] b, int offset) {
		b[offset] = (byte) c;
		return 1;
	}

	public static int addAsASCII(byte[] src, byte[] b, int offset) {
		System.arraycopy(src, 0, b, offset, src.length);
		return src.length;
	}

	public static int exportAsASCII(long value, OutputStream out) throws IOException {
		// 20 bytes hold the longest output, a sign plus 19 digits.
		byte[] tmp = new byte[20];
		int n = addAsASCII(value, tmp, 0);
		out.write(tmp, 0, n);
		return n;
	}

	public static int exportAsASCII(int value, OutputStream out) throws IOException {
		return exportAsASCII((long) value, out);
	}

	public static int exportAsASCII(long value, ByteArrayOutputStream out) {
		byte[] tmp = new byte[20];
		int n = addAsASCII(value, tmp, 0);
		out.write(tmp, 0, n);
		return n;
	}

	public static int exportAsASCII(boolean value, OutputStream out) throws IOException {
		byte[] b = value ? TRUE : FALSE;
		out.write(b);
		return b.length;
	}

	public static int exportAsASCII(long value, ByteBuffer out) {
		byte[] tmp = new byte[20];
		int n = addAsASCII(value, tmp, 0);
		out.put(tmp, 0, n);
		return n;
	}

	public static int exportAsASCII(char value, OutputStream out) throws IOException {
		out.write(value);
		return 1;
	}

	public static int exportAsASCII(char value, ByteBuffer out) {
		out.put((byte) value);
		return 1;
	}

	public static int exportAsASCII(boolean value, ByteBuffer out) {
		byte[] b = value ? TRUE : FALSE;
		out.put(b);
		return b.length;
	}

	/**
	 * These are the bytes of the literals in the platform's default charset, written by the
	 * boolean exportAsASCII overloads.
	 */
	private static final byte[] TRUE = "true".getBytes();
	private static final byte[] FALSE = "false".getBytes();
}
