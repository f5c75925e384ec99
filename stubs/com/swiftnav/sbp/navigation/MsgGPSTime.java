// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.navigation;

import java.nio.ByteBuffer;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0100. */
public class MsgGPSTime extends SBPMessage {

	public int wn;
	public long tow;
	public int ns;
	public int flags;

	public MsgGPSTime(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		wn = u16(b);
		tow = u32(b);
		ns = b.getInt();
		flags = u8(b);
	}
}
