/*
 * Holds a write request of bank, word offset, words and password. The three-argument constructor
 * chains to the four-argument one with password 0, and toXMap lists the fields as strings in that
 * order after the class name.
 */
package com.welmevio.spec.reader.op;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.spec.op.RFIDOp;
import com.welmevio.spec.protocol.EpcGen2;

/**
 * Writes words to a memory bank of the tags from word offset, with the access password (0: none).
 */
public class WriteDataOp implements RFIDOp {

	private final EpcGen2.BANK bank;
	private final int offset;
	/**
	 * The caller's array is stored as is, so changing it after construction changes what getData
	 * and toXMap return.
	 */
	private final short[] data;
	private final int password;

	public WriteDataOp(EpcGen2.BANK bank, int offset, short[] data) {
		this(bank, offset, data, 0);
	}

	public WriteDataOp(EpcGen2.BANK bank, int offset, short[] data, int password) {
		this.bank = bank;
		this.offset = offset;
		this.data = data;
		this.password = password;
	}

	public EpcGen2.BANK getBank() {
		return bank;
	}

	public int getOffset() {
		return offset;
	}

	public short[] getData() {
		return data;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("bank", String.valueOf(bank));
		m.put("offset", String.valueOf(offset));
		// Arrays.toString writes shorts as signed numbers, so the word 0xFFFF appears as -1.
		m.put("data", Arrays.toString(data));
		m.put("password", String.valueOf(password));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
