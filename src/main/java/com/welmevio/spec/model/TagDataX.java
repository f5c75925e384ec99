package com.welmevio.spec.model;

import com.welmevio.spec.protocol.EpcGen2;

/**
 * A read held in one flat byte record: the fixed fields at indexesAndLength, then from
 * STATIC_DATA_LENGTH three blocks (EPC, TID, device ID), each a 2-byte length and its bytes.
 */
public interface TagDataX {

	/** {offset, length} of timestamp, read count, RSSI, phase, antenna, mux1, mux2, frequency, GPI, batch, options. */
	int[][] indexesAndLength = { { 0, 8 }, { 8, 2 }, { 10, 2 }, { 12, 2 }, { 14, 1 }, { 15, 1 }, { 16, 1 }, { 17, 4 },
			{ 23, 2 }, { 21, 4 }, { 25, 1 } };
	int STATIC_DATA_LENGTH = 26;

	void export(TagDataX event);

	int exportToArray(byte[] array, int offset);

	byte[] export();

	TagEPC getEPC();

	void replaceEPC(byte[] epc);

	TagTID getTID();

	DeviceID getDeviceID();

	void setDeviceID(byte[] devid);

	long getTimestamp();

	short getReadCount();

	short getRssi();

	short getPhase();

	byte getAntenna();

	byte getMux1();

	byte getMux2();

	int getFreq();

	short getGPI();

	boolean isAsynch();

	EPCgen2Memory getMemory(EpcGen2.BANK bank);

	TagDataX copy();

	int getDataLength();
}
