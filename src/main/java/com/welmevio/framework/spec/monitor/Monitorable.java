package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.util.List;

/**
 * A part that publishes monitoring data under an OID subtree.
 */
public interface Monitorable {

	List<OIDEntry> getMonitoredData(String oid) throws IOException;

	/** The root of the subtree served, or null. */
	String getRootOID();

	List<String> getOIDs();

	/** Whether the oid lies in the subtree served. */
	default boolean serves(String oid) {
		String root = getRootOID();
		return root != null && oid != null && (oid.equals(root) || oid.startsWith(root + "."));
	}
}
