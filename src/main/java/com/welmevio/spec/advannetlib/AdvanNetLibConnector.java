package com.welmevio.spec.advannetlib;

import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Transport that sends tag data and events to the connected AdvanNetLib clients.
 */
public interface AdvanNetLibConnector extends XMLMarshallable {
	public void start();

	public void shutdown();

	public void sendEvent(AdvanNetEvent event) throws AdvanNetLibException;

	public void process(TagDataX data);

	public void flushBuffers();

	public void synch();

	public boolean hasOpenConnections();

	public int getOpenConnections();

	public String getStatsInfo();
}
