// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** One tag seen by an inventory: EPC, antenna, RSSI (dBm), read count, time and embedded-op data. */
public class TagReadData {

	public final TagData tag;
	public final int antenna;
	public final int rssi;
	public final int readCount;
	public final long readBase;
	public final byte[] data;

	TagReadData(TagData tag, int antenna, int rssi, int readCount, long readBase, byte[] data) {
		this.tag = tag;
		this.antenna = antenna;
		this.rssi = rssi;
		this.readCount = readCount;
		this.readBase = readBase;
		this.data = data == null ? new byte[0] : data;
	}

	public TagData getTag() {
		return tag;
	}

	public String epcString() {
		return tag.epcString();
	}

	/** Milliseconds since the epoch when the tag was read. */
	public long getTime() {
		return readBase;
	}

	public byte[] getData() {
		return data.clone();
	}

	@Override
	public String toString() {
		return tag + " ant:" + antenna + " rssi:" + rssi + " count:" + readCount;
	}
}
