// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.observation;

import java.nio.ByteBuffer;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0044 (base station position, LLH). */
public class MsgBasePos extends SBPMessage {

	public double lat;
	public double lon;
	public double height;

	public MsgBasePos(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		lat = b.getDouble();
		lon = b.getDouble();
		height = b.getDouble();
	}
}
