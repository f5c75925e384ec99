package net.ihg.util;

import java.io.IOException;
import java.io.OutputStream;

/** Hexadecimal text &lt;-&gt; bytes (upper case, no separators). */
public class HexStringX {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String printHex(byte[] b) {
		return b == null ? "" : printHex(b, 0, b.length);
	}

	public static String printHex(byte[] b, int offset, int length) {
		return printHex(b, offset, length, false);
	}

	/** spaced puts a blank between bytes. */
	public static String printHex(byte[] b, int offset, int length, boolean spaced) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++) {
			if (spaced && i > offset) sb.append(' ');
			sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
		}
		return sb.toString();
	}

	/** The value as hex, at least two digits. */
	public static String printHex(int v) {
		return String.format("%02X", v);
	}

	public static String printHex(short[] w) {
		return printHex(w, 0, w.length);
	}

	public static String printHex(short[] w, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 4);
		for (int i = offset; i < offset + length; i++) sb.append(String.format("%04X", w[i] & 0xFFFF));
		return sb.toString();
	}

	public static String printHex(byte b) {
		return printHex(new byte[] { b });
	}

	/** The int as 8 hex digits. */
	public static String printFullHex(int v) {
		return printHex(getArrayFromInt(v));
	}

	/** The long as 16 hex digits. */
	public static String printFullHex(long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (56 - 8 * i));
		return printHex(b);
	}

	/** Writes the bytes as hex text. */
	public static void exportHex(byte[] b, int offset, int length, StringBuilder sb) {
		for (int i = offset; i < offset + length; i++) sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
	}

	public static void exportHex(byte[] b, int offset, int length, StringBuffer sb) {
		for (int i = offset; i < offset + length; i++) sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
	}

	/** Writes the hex text as ASCII bytes into the buffer. */
	public static void exportHex(byte[] b, int offset, int length, java.nio.ByteBuffer buffer) {
		for (int i = offset; i < offset + length; i++) {
			buffer.put((byte) HEX[(b[i] >> 4) & 0xF]);
			buffer.put((byte) HEX[b[i] & 0xF]);
		}
	}

	public static void exportHex(byte[] b, int offset, int length, OutputStream os) throws IOException {
		for (int i = offset; i < offset + length; i++) {
			os.write(HEX[(b[i] >> 4) & 0xF]);
			os.write(HEX[b[i] & 0xF]);
		}
	}

	/** Removes everything that is not a hex digit ("0x" prefixes, blanks, separators) and upper-cases. */
	public static String cleanHex(String s) {
		if (s == null) return null;
		String t = s.trim();
		if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
		StringBuilder sb = new StringBuilder();
		for (char c : t.toCharArray()) {
			if (Character.digit(c, 16) >= 0) sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}

	/** The bytes of a hex string, read from the left (an odd length gets a trailing 0; blanks are ignored). */
	public static byte[] getArrayFromHexString(String s) {
		if (s == null) return null;
		String t = s.replace(" ", "");
		if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
		if (t.length() % 2 != 0) t = t + "0";
		byte[] b = new byte[t.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(t.charAt(2 * i), 16);
			int lo = Character.digit(t.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) throw new NumberFormatException("Not hex: " + s);
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	public static byte getByteFromHexString(String s) {
		byte[] b = getArrayFromHexString(s);
		if (b.length != 1) throw new NumberFormatException("Not one hex byte: " + s);
		return b[0];
	}

	/** Big-endian 4 bytes. */
	public static byte[] getArrayFromInt(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/** The value of hex text (up to 16 digits). */
	public static long getLongFromHexChar(String s) {
		return Long.parseUnsignedLong(cleanHex(s), 16);
	}

	/**
	 * Adds 1 to the hex number made by the first index digits (with carry, wrapping around),
	 * keeping the digits after them and the length; an index out of range counts the whole
	 * string.
	 */
	public static String increaseHexString(String hex, int index) {
		int n = index > 0 && index <= hex.length() ? index : hex.length();
		java.math.BigInteger mod = java.math.BigInteger.ONE.shiftLeft(4 * n);
		java.math.BigInteger v = new java.math.BigInteger(hex.substring(0, n), 16).add(java.math.BigInteger.ONE).mod(mod);
		String s = StringUtil.zeroPadString(v.toString(16), n);
		boolean lower = !hex.substring(0, n).equals(hex.substring(0, n).toUpperCase());
		return (lower ? s : s.toUpperCase()) + hex.substring(n);
	}
}
