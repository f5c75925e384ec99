package com.welmevio.util;

import java.util.BitSet;

/**
 * Bit helpers over BitSets that hold a number with bit 0 as its least significant bit (bit 95
 * is the first bit of a 96 bit EPC). Bit ranges are given by their first and last bit, both
 * included.
 */
public class BitUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private BitUtil() {
	}

	public static int findNextPositivePowerOfTwo(int value) {
		return MathUtil.findNextPositivePowerOfTwo(value);
	}

	/** Inverts the low bits of value. */
	public static int flipBits(int value, int bits) {
		int mask = bits >= 32 ? -1 : (1 << bits) - 1;
		return (value ^ mask) & mask;
	}

	public static BitSet fromLong(long value) {
		return BitSet.valueOf(new long[] { value });
	}

	public static BitSet fromInt(int value) {
		return fromLong(value & 0xFFFFFFFFL);
	}

	/** Hex text of a number (first digit most significant). */
	public static BitSet fromHexString(String hex) {
		BitSet bs = new BitSet(hex.length() * 4);
		int n = hex.length();
		for (int i = 0; i < n; i++) {
			int d = Character.digit(hex.charAt(n - 1 - i), 16);
			if (d < 0)
				throw new NumberFormatException("Invalid hex: " + hex);
			for (int b = 0; b < 4; b++)
				if ((d & (1 << b)) != 0)
					bs.set(i * 4 + b);
		}
		return bs;
	}

	/** Fills bs from bytes; bigEndian: the first byte holds the most significant bits. */
	public static void loadToBitSet(byte[] bytes, BitSet bs, boolean bigEndian) {
		bs.clear();
		int n = bytes.length;
		for (int i = 0; i < n; i++) {
			int v = bytes[bigEndian ? n - 1 - i : i] & 0xFF;
			for (int b = 0; b < 8; b++)
				if ((v & (1 << b)) != 0)
					bs.set(i * 8 + b);
		}
	}

	/** Bits from..to of bs as a number. */
	public static long toLong(BitSet bs, int from, int to) {
		long v = 0;
		for (int i = to; i >= from; i--)
			v = (v << 1) | (bs.get(i) ? 1 : 0);
		return v;
	}

	public static int toInt(BitSet bs, int from, int to) {
		return (int) toLong(bs, from, to);
	}

	public static byte toByte(BitSet bs, int from, int to) {
		return (byte) toLong(bs, from, to);
	}

	/** ORs the low bits of src into bs at from..to. */
	public static void bitSetOr(BitSet bs, BitSet src, int from, int to) {
		for (int i = from; i <= to; i++)
			if (src.get(i - from))
				bs.set(i);
	}

	/**
	 * length bytes of the number starting at byte offset (counted from the least significant
	 * byte); bigEndian puts the most significant byte first.
	 */
	public static byte[] toByteArray(BitSet bs, int offset, int length, boolean bigEndian) {
		byte[] r = new byte[length];
		for (int i = 0; i < length; i++) {
			byte v = (byte) toLong(bs, (offset + i) * 8, (offset + i) * 8 + 7);
			r[bigEndian ? length - 1 - i : i] = v;
		}
		return r;
	}

	/** Bits from..to as '0'/'1', the most significant first. */
	public static String toString(BitSet bs, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = to; i >= from; i--)
			sb.append(bs.get(i) ? '1' : '0');
		return sb.toString();
	}

	/** The number held in bits from to from+bitLength-1 as hex (most significant digit first). */
	public static String toHexString(BitSet bs, int from, int bitLength) {
		int digits = (bitLength + 3) / 4;
		char[] c = new char[digits];
		for (int d = 0; d < digits; d++) {
			int lo = from + d * 4;
			int hi = Math.min(lo + 3, from + bitLength - 1);
			c[digits - 1 - d] = HEX[(int) toLong(bs, lo, hi)];
		}
		return new String(c);
	}

	/** Writes length bytes of src from offset as ASCII hex into out at outOffset (2 chars a byte). */
	public static int toHexByteArray(byte[] src, int offset, int length, byte[] out, int outOffset) {
		for (int i = 0; i < length; i++) {
			int v = src[offset + i] & 0xFF;
			out[outOffset + i * 2] = (byte) HEX[v >> 4];
			out[outOffset + i * 2 + 1] = (byte) HEX[v & 0xF];
		}
		return length * 2;
	}
}
