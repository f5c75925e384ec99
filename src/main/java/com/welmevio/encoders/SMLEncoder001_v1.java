/*
 * Tag encoder that keeps each tag's existing EPC and writes a fixed access password plus user data
 * taken from that EPC. getUserData returns EPC bytes 8 to 11, so the EPC passed in must hold at
 * least 12 bytes. getPassword derives an int from those same bytes through a seeded XOR and an MD5
 * hash.
 */
package com.welmevio.encoders;

import com.welmevio.spec.encoder.TagEncoder;
import com.welmevio.util.ByteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class SMLEncoder001_v1 implements TagEncoder {
    Random r = new Random();
    private final static int seed = 12101492;

    @Override
    public boolean requiresTID() {
	return false;
    }

    public boolean writeEPC() {
	return false;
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
	return null;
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

	System.arraycopy(epc, 8, bb, 0, 4);

	return bb;
    }

    public boolean generatesCurrentAccessPassword() {
	return true;
    }

    private byte[] container = new byte[4];
    /**
     * Shared by all instances; it stays null when the platform offers no MD5 provider, which
     * getPassword checks.
     */
    private static MessageDigest md5;

    static {
	try {
	    md5 = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {

	    e.printStackTrace();
	}
    }

    /**
     * XORs the seed with the int read at EPC offset 8 and stores the result in the 4-byte
     * container. It then hashes that buffer with MD5 and reads an int from the start of the
     * digest. Without MD5 it yields 0.
     */
    private int getPassword(byte[] epc) {

	if (md5 == null) {
	    return 0;
	}

	int tmp = seed ^ ByteUtil.getInt(epc, 8);
	ByteUtil.setInt(container, tmp, 0);

	byte[] hashed = md5.digest(container);

	return ByteUtil.getInt(hashed, 0);
    }

}
