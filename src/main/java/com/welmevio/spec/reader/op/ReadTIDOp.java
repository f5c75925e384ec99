/*
 * Holds a TID read request. Length and offset are bytes, so callers must narrow them, and values
 * above 127 turn negative: (byte) 200 is -56.
 */
package com.welmevio.spec.reader.op;

import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.spec.op.RFIDOp;

/**
 * Reads the TID bank of the tags: length words from word offset, with the access password.
 */
public class ReadTIDOp implements RFIDOp {

	private final byte length;
	private final byte offset;
	private final int password;

	/**
	 * The argument order differs from ReadDataOp: length comes before offset.
	 */
	public ReadTIDOp(byte length, byte offset, int password) {
		this.length = length;
		this.offset = offset;
		this.password = password;
	}

	public byte getLength() {
		return length;
	}

	public byte getOffset() {
		return offset;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("length", String.valueOf(length));
		m.put("offset", String.valueOf(offset));
		m.put("password", String.valueOf(password));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
