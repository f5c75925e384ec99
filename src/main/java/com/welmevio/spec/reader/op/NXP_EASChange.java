/*
 * Carries the wanted state of the EAS bit and the password; the getters return both, and toXMap
 * writes them as strings after the class name.
 */
package com.welmevio.spec.reader.op;

import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.spec.op.RFIDOp;

/**
 * Sets or clears the EAS bit of NXP tags, with the access password.
 */
public class NXP_EASChange implements RFIDOp {

	private final boolean enable;
	private final int password;

	public NXP_EASChange(boolean enable, int password) {
		this.enable = enable;
		this.password = password;
	}

	public boolean isEnable() {
		return enable;
	}

	public int getPassword() {
		return password;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		// String.valueOf writes true or false, and writes the password in signed decimal, so a
		// password with its top bit set shows as negative.
		m.put("enable", String.valueOf(enable));
		m.put("password", String.valueOf(password));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
