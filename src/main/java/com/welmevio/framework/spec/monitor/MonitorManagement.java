package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * The registry of the monitored parts.
 */
public interface MonitorManagement {

	void register(Monitorable monitorable);

	void unregister(Monitorable monitorable);

	Collection<Monitorable> getMonitored();

	/** The data of the first part that serves the oid; empty when none does. */
	List<OIDEntry> getOIDvalue(String oid) throws IOException;
}
