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

	/** The bytes of a hex string (an odd length gets a leading 0; blanks are ignored). */
	public static byte[] getArrayFromHexString(String s) {
		if (s == null) return null;
		String t = s.replace(" ", "");
		if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
		if (t.length() % 2 != 0) t = "0" + t;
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

	/** Adds inc to the hex number, keeping the length (wrapping around on overflow). */
	public static String increaseHexString(String hex, int inc) {
		java.math.BigInteger v = new java.math.BigInteger(hex, 16).add(java.math.BigInteger.valueOf(inc));
		java.math.BigInteger mod = java.math.BigInteger.ONE.shiftLeft(4 * hex.length());
		String s = v.mod(mod).toString(16).toUpperCase();
		return StringUtil.zeroPadString(s, hex.length());
	}
}
