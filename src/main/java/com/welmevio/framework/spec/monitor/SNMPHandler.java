package com.welmevio.framework.spec.monitor;

import java.io.IOException;
import java.util.List;

/**
 * Reads an SNMP agent.
 */
public interface SNMPHandler {

	/** The variables of the subtree under oid (the variable itself when it is a leaf). */
	List<OIDEntry> getData(String oid) throws IOException;
}
