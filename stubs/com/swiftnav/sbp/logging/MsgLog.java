// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.logging;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0401: a log line with its level. */
public class MsgLog extends SBPMessage {

	public int level;
	public String text;

	public MsgLog(SBPMessage msg) {
		super(msg);
		ByteBuffer b = parser();
		level = u8(b);
		text = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
	}
}
