// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.piksi;

import com.swiftnav.sbp.SBPMessage;

/** Message type 0x0023: the base station position was reset; no payload. */
public class MsgInitBase extends SBPMessage {

	public MsgInitBase(SBPMessage msg) {
		super(msg);
	}
}
