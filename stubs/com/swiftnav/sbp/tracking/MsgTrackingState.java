// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.tracking;

import java.nio.ByteBuffer;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0013: the state of every tracking channel (9 bytes each). */
public class MsgTrackingState extends SBPMessage {

	public TrackingChannelState[] states;

	public MsgTrackingState(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		states = new TrackingChannelState[payload.length / 9];
		for (int i = 0; i < states.length; i++) {
			TrackingChannelState s = new TrackingChannelState();
			s.state = u8(b);
			s.sid = u16(b);
			s.code = u8(b);
			b.get(); // reserved
			s.cn0 = b.getFloat();
			states[i] = s;
		}
	}
}
