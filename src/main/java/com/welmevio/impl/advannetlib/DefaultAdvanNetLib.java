/*
 * Implements AdvanNetLibInstance by passing each call to an AdvanNetLibConnector. The connector is
 * read from the "connector" configuration object in onInit, so onInit must run before init starts
 * the connector or any other method is used. Serialization to and from XMap and hidden attributes
 * are not supported: toXMap returns null, and the other three methods do nothing.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.spec.advannetlib.AdvanNetLibConnector;
import com.welmevio.spec.advannetlib.AdvanNetLibException;
import com.welmevio.spec.advannetlib.AdvanNetLibInstance;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

public class DefaultAdvanNetLib extends InitializableBase  implements AdvanNetLibInstance
{
	private AdvanNetLibConnector connector;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// The cast throws ClassCastException if the configured object is not an
		// AdvanNetLibConnector.
		this.connector = (AdvanNetLibConnector) ch.getObject("connector");
	}
	
	public int getOpenConnections() {
		return connector.getOpenConnections();
	}

	public void sendEvent(AdvanNetEvent event) throws AdvanNetLibException {
		connector.sendEvent(event);
	}

	public void init() {
		connector.start();
	}

	public void shutdown() {
		connector.shutdown();
	}
	
	public String getStatsInfo() {
		return connector.getStatsInfo();
	}

	public AdvanNetLibConnector getConnector() {
		return connector;
	}
	
	public void process(TagDataX tag) {		
		connector.process(tag);
	}
	
	public void flushBuffers() {
		connector.flushBuffers();
	}
	
	public void synch() {
		connector.synch();
	}
	

	public Map toXMap() {
		return null;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException{
		// NOOP
	}

	public void addHiddenAttribute(String att) {
	}

	public void addHiddenAttributes(Collection<String> atts) {
	}

	public boolean hasOpenConnections() {
		return connector.hasOpenConnections();
	}
}
