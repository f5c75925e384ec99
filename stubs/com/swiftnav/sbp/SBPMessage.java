// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One SBP message; the typed messages decode their fields from the payload. */
public class SBPMessage {

	public int sender;
	public int type;
	protected final byte[] payload;

	public SBPMessage(int sender, int type, byte[] payload) {
		this.sender = sender;
		this.type = type;
		this.payload = payload.clone();
	}

	protected SBPMessage(SBPMessage msg) {
		this(msg.sender, msg.type, msg.payload);
	}

	/** The payload, read little-endian as SBP defines; throws if it is shorter than the fields. */
	protected ByteBuffer parser() {
		return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	protected static long u32(ByteBuffer b) {
		return b.getInt() & 0xFFFFFFFFL;
	}

	protected static int u16(ByteBuffer b) {
		return b.getShort() & 0xFFFF;
	}

	protected static int u8(ByteBuffer b) {
		return b.get() & 0xFF;
	}
}
