package com.welmevio.advannetlib.spec;

import com.welmevio.spec.event.AdvanNetEvent;

/**
 * Receives the events of every AdvanNet server the library is connected to.
 */
public interface AdvanNetListener {
	public void onEvent(AdvanNetEvent event);

	public void onError(AdvanNetEvent event);
}
