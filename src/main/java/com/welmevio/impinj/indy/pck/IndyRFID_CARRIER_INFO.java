package com.welmevio.impinj.indy.pck;

/**
 * The carrier was switched on: the payload's first word is the channel.
 */
public class IndyRFID_CARRIER_INFO extends IndyPacket {

	IndyRFID_CARRIER_INFO(byte[] data) {
		super(data);
	}

	public int getChannel() {
		return getInt(0);
	}
}
