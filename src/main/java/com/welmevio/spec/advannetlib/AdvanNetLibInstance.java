package com.welmevio.spec.advannetlib;

import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * The AdvanNetLib server side of this AdvanNet: sends tag data and events to its clients.
 */
public interface AdvanNetLibInstance extends XMLMarshallable {
	public void init();

	public void shutdown();

	public void sendEvent(AdvanNetEvent event) throws AdvanNetLibException;

	public void process(TagDataX tag);

	public void flushBuffers();

	public boolean hasOpenConnections();

	public int getOpenConnections();

	public String getStatsInfo();
}
