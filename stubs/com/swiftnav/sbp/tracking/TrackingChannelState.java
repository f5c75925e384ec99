// Stand-in for the Swift Navigation SBP library (com.swiftnav.sbp), which no registry serves: the
// Swift Binary Protocol of the Piksi GPS receiver, decoded from frames of preamble 0x55, message
// type (u16), sender (u16), length (u8), payload and CRC-16 (CCITT, little-endian fields).
package com.swiftnav.sbp.tracking;

/** One tracking channel: its state (0: idle), the satellite it tracks and the carrier-to-noise (dB-Hz). */
public class TrackingChannelState {

	public int state;
	public int sid;
	public int code;
	public float cn0;
}
