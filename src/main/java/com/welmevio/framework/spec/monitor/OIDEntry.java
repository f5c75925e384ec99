package com.welmevio.framework.spec.monitor;

/**
 * One SNMP variable: its OID and value.
 */
public interface OIDEntry {

	String getOID();

	Object getValue();
}
