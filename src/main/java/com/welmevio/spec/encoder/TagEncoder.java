package com.welmevio.spec.encoder;

/** Gives the EPC, passwords and user data to write on a tag, from its TID when required. */
public interface TagEncoder {

	boolean requiresTID();

	byte[] getEPC(byte[] tid);

	int getAccessPassword(byte[] epc, byte[] tid);

	int getKillPassword(byte[] epc, byte[] tid);

	byte[] getUserData(byte[] epc, byte[] tid);
}
