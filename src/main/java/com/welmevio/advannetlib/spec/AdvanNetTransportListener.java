package com.welmevio.advannetlib.spec;

import com.welmevio.spec.message.AdvanNetMessage;

/**
 * Sees every message an AdvanNet server pushes, as it arrives.
 */
public interface AdvanNetTransportListener {
	public void onAsynchReceive(AdvanNetMessage msg);
}
