// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
// One simulated tag: its antenna, its signal and its Gen2 memory banks, which writes and locks change.
package com.thingmagic;

import java.util.EnumSet;
import java.util.Set;

class SimulatedTag {

	final int antenna;
	/** RSSI in dBm that the tag returns when the reader transmits at 30 dBm. */
	final int rssiAt30dBm;
	final byte[][] banks = new byte[4][];
	final Set<Gen2.Bank> locked = EnumSet.noneOf(Gen2.Bank.class);
	final Set<Gen2.Bank> permalocked = EnumSet.noneOf(Gen2.Bank.class);
	boolean killed;
	/** The NXP EAS bit: a tag with it set answers the EAS alarm command. */
	boolean eas;

	SimulatedTag(int antenna, byte[] epc, int rssiAt30dBm, byte[] tid) {
		this.antenna = antenna;
		this.rssiAt30dBm = rssiAt30dBm;
		banks[Gen2.Bank.RESERVED.ordinal()] = new byte[8];
		banks[Gen2.Bank.TID.ordinal()] = tid;
		banks[Gen2.Bank.USER.ordinal()] = new byte[64];
		setEpc(epc);
	}

	byte[] bank(Gen2.Bank b) {
		return banks[b.ordinal()];
	}

	byte[] epc() {
		byte[] m = bank(Gen2.Bank.EPC);
		int words = (m[2] & 0xFF) >> 3;
		byte[] epc = new byte[Math.min(words * 2, m.length - 4)];
		System.arraycopy(m, 4, epc, 0, epc.length);
		return epc;
	}

	/** EPC bank: CRC-16 word, PC word (EPC length in words in its top 5 bits), then the EPC. */
	void setEpc(byte[] epc) {
		int words = (epc.length + 1) / 2;
		byte[] m = new byte[4 + words * 2];
		m[2] = (byte) (words << 3);
		System.arraycopy(epc, 0, m, 4, epc.length);
		updateCrc(m);
		banks[Gen2.Bank.EPC.ordinal()] = m;
	}

	/** The StoredCRC over PC and EPC (CRC-16/GENIBUS, as Gen2 computes it). */
	static void updateCrc(byte[] m) {
		int crc = 0xFFFF;
		for (int i = 2; i < m.length; i++) {
			crc ^= (m[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		crc = ~crc & 0xFFFF;
		m[0] = (byte) (crc >> 8);
		m[1] = (byte) crc;
	}

	int password(int offset) {
		byte[] r = bank(Gen2.Bank.RESERVED);
		return (r[offset] & 0xFF) << 24 | (r[offset + 1] & 0xFF) << 16 | (r[offset + 2] & 0xFF) << 8 | (r[offset + 3] & 0xFF);
	}

	int accessPassword() {
		return password(4);
	}

	int killPassword() {
		return password(0);
	}

	/** Writes need the access password once a bank is locked, and fail on a permalocked bank. */
	void checkWritable(Gen2.Bank b, int accessPassword) throws ReaderException {
		if (permalocked.contains(b)) throw new ReaderException("Gen2 memory locked: " + b + " is permalocked");
		if (locked.contains(b) && accessPassword != accessPassword()) throw new ReaderException("Gen2 memory locked: " + b);
	}

	void write(Gen2.Bank b, int wordAddress, short[] data, int accessPassword) throws ReaderException {
		checkWritable(b, accessPassword);
		byte[] m = bank(b);
		if (wordAddress < 0 || (wordAddress + data.length) * 2 > m.length) {
			if (b != Gen2.Bank.EPC || wordAddress < 2) throw new ReaderException("Gen2 memory overrun: " + b + " word " + wordAddress);
			byte[] grown = new byte[(wordAddress + data.length) * 2];
			System.arraycopy(m, 0, grown, 0, m.length);
			m = grown;
			banks[b.ordinal()] = m;
		}
		for (int i = 0; i < data.length; i++) {
			m[(wordAddress + i) * 2] = (byte) (data[i] >> 8);
			m[(wordAddress + i) * 2 + 1] = (byte) data[i];
		}
		if (b == Gen2.Bank.EPC) updateCrc(m);
	}

	byte[] read(Gen2.Bank b, int wordAddress, int words) throws ReaderException {
		byte[] m = bank(b);
		if (b == Gen2.Bank.RESERVED && locked.contains(b)) throw new ReaderException("Gen2 memory locked: " + b);
		int from = wordAddress * 2;
		int len = words == 0 ? m.length - from : words * 2;
		if (from < 0 || len < 0 || from + len > m.length) throw new ReaderException("Gen2 memory overrun: " + b + " word " + wordAddress);
		byte[] out = new byte[len];
		System.arraycopy(m, from, out, 0, len);
		return out;
	}

	static byte[] hex(String s) {
		s = s.trim();
		if (s.length() % 2 != 0) throw new IllegalArgumentException("Odd hex length: " + s);
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x));
		return sb.toString();
	}
}
