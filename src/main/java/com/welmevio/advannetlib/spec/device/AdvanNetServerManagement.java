package com.welmevio.advannetlib.spec.device;

import com.welmevio.advannetlib.spec.AdvanNetLibException;

import java.util.Map;
import java.util.Set;

/**
 * Starts and stops AdvanNet servers for the client (a local process, or the one of this JVM).
 */
public interface AdvanNetServerManagement {
	/** Starts a server for the context and returns its id. */
	public String start(Map<String, ?> context) throws AdvanNetLibException;

	public void stop(String id);

	public Set<String> getIds();

	public void shutdown();
}
