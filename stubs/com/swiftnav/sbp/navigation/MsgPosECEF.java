// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.navigation;

import java.nio.ByteBuffer;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0200. */
public class MsgPosECEF extends SBPMessage {

	public long tow;
	public double x;
	public double y;
	public double z;
	public int accuracy;
	public int n_sats;
	public int flags;

	public MsgPosECEF(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		tow = u32(b);
		x = b.getDouble();
		y = b.getDouble();
		z = b.getDouble();
		accuracy = u16(b);
		n_sats = u8(b);
		flags = u8(b);
	}
}
