/*
 * Fills TagDataX records from values collected in a chainable, reusable builder. load writes them
 * into the byte buffer of an existing DefaultTagDataX: the fixed fields at their indexesAndLength
 * offsets, then the EPC, TID and device-ID blocks. Null arrays become the shared empty array, so
 * each block still has at least its length header. reset restores the defaults: read count 1, zero
 * numbers, asynch false and empty blocks.
 */
package com.welmevio.spec.model;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.util.ByteUtil;

/**
 * Collects the fields of a read and writes them into a DefaultTagDataX record with load. The
 * values stay set until reset, so one builder can load many records.
 */
public class TagDataXBuilder {

	private static final byte[] EMPTY = new byte[0];

	private long timestamp;
	/**
	 * Read count has no setter, so it is 1 here and after every reset.
	 */
	private short readCount = 1;
	private short rssi;
	private short phase;
	private byte antenna;
	private byte mux1;
	private byte mux2;
	private int freq;
	private short gpi;
	private int batch;
	private boolean asynch;
	private byte[] epc = EMPTY;
	private byte[] tid = EMPTY;
	private byte[] deviceID = EMPTY;

	public TagDataXBuilder reset() {
		timestamp = 0;
		readCount = 1;
		rssi = 0;
		phase = 0;
		antenna = 0;
		mux1 = 0;
		mux2 = 0;
		freq = 0;
		gpi = 0;
		batch = 0;
		asynch = false;
		epc = EMPTY;
		tid = EMPTY;
		deviceID = EMPTY;
		return this;
	}

	public TagDataXBuilder setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public TagDataXBuilder setRSSI(short rssi) {
		this.rssi = rssi;
		return this;
	}

	public TagDataXBuilder setPhase(short phase) {
		this.phase = phase;
		return this;
	}

	public TagDataXBuilder setAntenna(int antenna) {
		// Only the low 8 bits are kept, so 257 is stored as 1.
		this.antenna = (byte) antenna;
		return this;
	}

	public TagDataXBuilder setMux1(byte mux1) {
		this.mux1 = mux1;
		return this;
	}

	public TagDataXBuilder setMux2(byte mux2) {
		this.mux2 = mux2;
		return this;
	}

	public TagDataXBuilder setFreq(int freq) {
		this.freq = freq;
		return this;
	}

	public TagDataXBuilder setGPI(short gpi) {
		this.gpi = gpi;
		return this;
	}

	public TagDataXBuilder setBatch(int batch) {
		this.batch = batch;
		return this;
	}

	public TagDataXBuilder setAsynch(boolean asynch) {
		this.asynch = asynch;
		return this;
	}

	public TagDataXBuilder setEPC(byte[] epc) {
		this.epc = epc != null ? epc : EMPTY;
		return this;
	}

	public TagDataXBuilder setTID(byte[] tid) {
		this.tid = tid != null ? tid : EMPTY;
		return this;
	}

	public TagDataXBuilder setDeviceID(byte[] deviceID) {
		this.deviceID = deviceID != null ? deviceID : EMPTY;
		return this;
	}

	/** Writes the GPI of an already built record in place. */
	public void setGPI(TagDataX tag, short gpi) {
		// Writes at offset 23. The tag must be a DefaultTagDataX, or the cast throws
		// ClassCastException.
		ByteUtil.setShort(((DefaultTagDataX) tag).data, gpi, TagDataX.indexesAndLength[8][0]);
	}

	/** Writes the collected fields into the record's buffer; fails when they do not fit in it. */
	public TagDataX load(TagDataX tag) throws TagDataException {
		byte[] data = ((DefaultTagDataX) tag).data;
		// The 6 covers the three 2-byte length headers. For example, EPC 12, TID 0 and device ID 4
		// need 26+6+12+0+4 = 48 bytes. Nothing is written when this check fails.
		int length = TagDataX.STATIC_DATA_LENGTH + 6 + epc.length + tid.length + deviceID.length;
		if (length > data.length) {
			throw new TagDataException("TAG_DATA_TOO_LONG " + length + " > " + data.length);
		}
		int[][] idx = TagDataX.indexesAndLength;
		ByteUtil.setLong(data, timestamp, idx[0][0]);
		ByteUtil.setShort(data, readCount, idx[1][0]);
		ByteUtil.setShort(data, rssi, idx[2][0]);
		ByteUtil.setShort(data, phase, idx[3][0]);
		ByteUtil.setByte(data, antenna, idx[4][0]);
		ByteUtil.setByte(data, mux1, idx[5][0]);
		ByteUtil.setByte(data, mux2, idx[6][0]);
		ByteUtil.setInt(data, freq, idx[7][0]);
		// the batch id shares its low half with the GPI, which wins
		ByteUtil.setInt(data, batch, idx[9][0]);
		// This must come after the batch write; if it ran before, the batch's low half would
		// overwrite the GPI.
		ByteUtil.setShort(data, gpi, idx[8][0]);
		ByteUtil.setByte(data, (byte) (asynch ? 1 : 0), idx[10][0]);
		int offset = TagDataX.STATIC_DATA_LENGTH;
		// Blocks are written in the order EPC, TID, device ID, each as a length followed by its
		// bytes. A 12-byte EPC puts its length at 26-27 and its bytes at 28-39, and the TID length
		// follows at 40.
		for (byte[] block : new byte[][] { epc, tid, deviceID }) {
			ByteUtil.setShort(data, (short) block.length, offset);
			System.arraycopy(block, 0, data, offset + 2, block.length);
			offset += 2 + block.length;
		}
		return tag;
	}
}
