package com.welmevio.spec.device;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadHistory;

/**
 * Keeps reads by their EPC alone, whatever device or antenna read them.
 */
public class EPCKeyResolver implements ReadHistory.KeyResolver {

	public static final EPCKeyResolver RESOLVER = new EPCKeyResolver();

	public String resolve(ReadEvent event) {
		return event.getEPC();
	}

	public String getEpc(ReadEvent event) {
		return event.getEPC();
	}
}
