/*
 * Immutable read request made of bank, word offset, word count and password; toXMap turns it into
 * an ordered string map that toString reuses.
 */
package com.welmevio.spec.reader.op;

import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.op.RFIDOp;

/**
 * Reads length words of a memory bank of the tags from word offset, with the access password.
 */
public class ReadDataOp implements RFIDOp {

	private final EpcGen2.BANK bank;
	private final int offset;
	private final int length;
	private final int password;

	/**
	 * No range checks are made: offset and length are stored exactly as given.
	 */
	public ReadDataOp(EpcGen2.BANK bank, int offset, int length, int password) {
		this.bank = bank;
		this.offset = offset;
		this.length = length;
		this.password = password;
	}

	public EpcGen2.BANK getBank() {
		return bank;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		// String.valueOf gives the bank's toString, or null when no bank was given, instead of
		// throwing.
		m.put("bank", String.valueOf(bank));
		m.put("offset", String.valueOf(offset));
		m.put("length", String.valueOf(length));
		m.put("password", String.valueOf(password));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
