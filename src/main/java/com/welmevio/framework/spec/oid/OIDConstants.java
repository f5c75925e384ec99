package com.welmevio.framework.spec.oid;

import java.util.ArrayList;
import java.util.List;

/**
 * The SNMP subtrees the agent reads (UCD-SNMP-MIB and HOST-RESOURCES-MIB).
 */
public enum OIDConstants {
	_ucdavis("1.3.6.1.4.1.2021"), _dskTable("1.3.6.1.4.1.2021.9"), _dskIndex("1.3.6.1.4.1.2021.9.1.1"), _fileTable("1.3.6.1.4.1.2021.15"),
	_hrSystem("1.3.6.1.2.1.25.1"), _hrStorageTable("1.3.6.1.2.1.25.2.3");

	private final String oid;

	OIDConstants(String oid) {
		this.oid = oid;
	}

	public String toOIDString() {
		return oid;
	}

	/** The OIDs of the known subtrees inside this one. */
	public List<String> listOIDs() {
		List<String> l = new ArrayList<String>();
		for (OIDConstants c : values()) {
			if (c.oid.startsWith(oid + ".")) {
				l.add(c.oid);
			}
		}
		return l;
	}
}
