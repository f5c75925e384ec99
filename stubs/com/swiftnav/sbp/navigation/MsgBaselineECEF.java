// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.navigation;

import java.nio.ByteBuffer;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0202 (x, y, z in mm). */
public class MsgBaselineECEF extends SBPMessage {

	public long tow;
	public int x;
	public int y;
	public int z;
	public int accuracy;
	public int n_sats;
	public int flags;

	public MsgBaselineECEF(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		tow = u32(b);
		x = b.getInt();
		y = b.getInt();
		z = b.getInt();
		accuracy = u16(b);
		n_sats = u8(b);
		flags = u8(b);
	}
}
