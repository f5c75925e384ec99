/*
 * Value object for a commission request: the constructor takes every field, the getters return
 * them, and toXMap turns them into an ordered string map that toString reuses. The arrays are kept
 * as the caller passed them, so later changes to them show through the getters and the map.
 */
package com.welmevio.spec.reader.op;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.spec.op.RFIDOp;

/**
 * Commissions a tag: writes its EPC, access and kill passwords and user data; options 0 for none.
 */
public class CommissionTagOp implements RFIDOp {

	private final int currentAccessPassword;
	private final byte[] epc;
	private final int accessPassword;
	private final int killPassword;
	private final int options;
	private final short[] userData;

	public CommissionTagOp(int currentAccessPassword, byte[] epc, int accessPassword, int killPassword, int options, short[] userData) {
		this.currentAccessPassword = currentAccessPassword;
		this.epc = epc;
		this.accessPassword = accessPassword;
		this.killPassword = killPassword;
		this.options = options;
		this.userData = userData;
	}

	public byte[] getEpc() {
		return epc;
	}

	public int getCurrentAccessPassword() {
		return currentAccessPassword;
	}

	public int getAccessPassword() {
		return accessPassword;
	}

	public int getKillPassword() {
		return killPassword;
	}

	public short[] getUserData() {
		return userData;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		// LinkedHashMap keeps insertion order, so the class comes first and the fields follow in
		// constructor order. Numbers are written in decimal, so a password of 0x10 shows as 16,
		// and Arrays.toString writes a null array as null.
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		m.put("currentAccessPassword", String.valueOf(currentAccessPassword));
		m.put("epc", Arrays.toString(epc));
		m.put("accessPassword", String.valueOf(accessPassword));
		m.put("killPassword", String.valueOf(killPassword));
		m.put("options", String.valueOf(options));
		m.put("userData", Arrays.toString(userData));
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toXMap();
	}
}
