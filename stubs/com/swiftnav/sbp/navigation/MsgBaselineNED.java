// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.navigation;

import java.nio.ByteBuffer;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0203 (n, e, d in mm). */
public class MsgBaselineNED extends SBPMessage {

	public long tow;
	public int n;
	public int e;
	public int d;
	public int h_accuracy;
	public int v_accuracy;
	public int n_sats;
	public int flags;

	public MsgBaselineNED(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		tow = u32(b);
		n = b.getInt();
		e = b.getInt();
		d = b.getInt();
		h_accuracy = u16(b);
		v_accuracy = u16(b);
		n_sats = u8(b);
		flags = u8(b);
	}
}
