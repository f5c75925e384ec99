package com.welmevio.impinj.indy.pck;

/**
 * A tag read. Payload: antenna, channel index, RSSI in tenths of dBm (16 bits, little endian,
 * signed), EPC length, TID length, 2 reserved bytes, then the EPC and the TID.
 */
public class IndyRFID_18K6C_INVENTORY extends IndyPacket {

	IndyRFID_18K6C_INVENTORY(byte[] data) {
		super(data);
	}

	public int getAntenna() {
		return data[HEADER_LENGTH] & 0xFF;
	}

	public int getChannelIndex() {
		return data[HEADER_LENGTH + 1] & 0xFF;
	}

	/** RSSI in dBm. */
	public int getRssi() {
		return Math.round((short) u16(data, HEADER_LENGTH + 2) / 10f);
	}

	public byte[] getEPC() {
		return copy(HEADER_LENGTH + 8, data[HEADER_LENGTH + 4] & 0xFF);
	}

	/** The TID, or null when the read carries none. */
	public byte[] getTID() {
		int n = data[HEADER_LENGTH + 5] & 0xFF;
		return n == 0 ? null : copy(HEADER_LENGTH + 8 + (data[HEADER_LENGTH + 4] & 0xFF), n);
	}

	private byte[] copy(int from, int n) {
		byte[] b = new byte[n];
		System.arraycopy(data, from, b, 0, n);
		return b;
	}
}
