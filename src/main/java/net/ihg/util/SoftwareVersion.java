package net.ihg.util;

import java.util.Date;

/** The version of a piece of software (alias SOFTWARE_VERSION in the aliases files). */
public class SoftwareVersion extends GenericVersionSupport {

	public SoftwareVersion() {
	}

	public SoftwareVersion(String version, String revision) {
		super(version, revision);
	}

	public SoftwareVersion(String version, String revision, Date date) {
		super(version, revision);
		this.date = date;
	}
}
