/*
 * Tag encoder that gives each tag a fresh random 12-byte EPC and 4 random user-data bytes, with a
 * fixed access password and a zero kill password. The TID is ignored. Its flags request writing
 * the EPC, access password and user data, but not the kill password.
 */
package com.welmevio.encoders;

import com.welmevio.spec.encoder.TagEncoder;

import java.util.Random;

public class RandomEncoder_v1 implements TagEncoder {
    /**
     * One generator per encoder instance serves both getEPC and getUserData.
     */
    Random r = new Random();

    @Override
    public boolean requiresTID() {
	return false;
    }

    public boolean writeEPC() {
	return true;
    }

    public boolean writeAccessPassword() {
	return true;
    }

    public boolean writeKillPassword() {
	return false;
    }

    public boolean writeUserData() {
	return true;
    }

    @Override
    public byte[] getEPC(byte[] tid) {
	byte[] epc = new byte[12];

	r.nextBytes(epc);

	return epc;
    }

    @Override
    public int getAccessPassword(byte[] epc, byte[] tid) {
	return 0x12345678;
    }

    @Override
    public int getKillPassword(byte[] epc, byte[] tid) {
	return 0;
    }

    @Override
    public byte[] getUserData(byte[] epc, byte[] tid) {
	byte[] bb = new byte[4];

	r.nextBytes(bb);

	return bb;
    }

    public boolean generatesCurrentAccessPassword() {

	return false;
    }

}
