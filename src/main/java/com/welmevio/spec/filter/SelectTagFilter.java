/*
 * Gen2 Select parameters used as a tag filter. They are held in public final fields: the bank, the
 * bit pointer and length, the mask bytes, and an invert flag.
 */
package com.welmevio.spec.filter;

import com.welmevio.spec.protocol.EpcGen2;

import net.ihg.util.HexStringX;

/** A Gen2 Select: the tags whose bank holds mask at bitPointer (or, inverted, does not). */
public class SelectTagFilter implements TagFilter, EpcGen2.Select {

	/**
	 * When this is set, the select is negated, and toString puts a "!" before the bank.
	 */
	public final boolean invert;
	public final EpcGen2.BANK bank;
	public final int bitPointer;
	public final int bitLength;
	/**
	 * The array is stored as passed, so any later change the caller makes to it also changes this
	 * filter.
	 */
	public final byte[] mask;

	public SelectTagFilter(boolean invert, EpcGen2.BANK bank, int bitPointer, int bitLength, byte[] mask) {
		this.invert = invert;
		this.bank = bank;
		this.bitPointer = bitPointer;
		this.bitLength = bitLength;
		this.mask = mask;
	}

	@Override
	public String toString() {
		return "SelectTagFilter[" + (invert ? "!" : "") + bank + "," + bitPointer + "," + bitLength + ","
				+ HexStringX.printHex(mask) + "]";
	}
}
