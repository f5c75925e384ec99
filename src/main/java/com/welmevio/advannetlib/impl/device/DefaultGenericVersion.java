/*
 * Holds a version string split on dots into major, minor and revision parts, plus an optional
 * minor revision that getCompleteVersion appends with a hyphen.
 */
package com.welmevio.advannetlib.impl.device;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.GenericVersion;
import net.ihg.util.ObjectHelper;

public class DefaultGenericVersion implements GenericVersion {
    
	private String version;
    private String versionMajor;
    private String versionMinor;
    private String versionRevision;
    private String minorRevision;
    
    public DefaultGenericVersion(String version, String minorRevision) {
    	this.version = version;
		this.minorRevision = minorRevision;
    	// The dot is escaped because split takes a regular expression. "1.2.3" fills all three
    	// parts, "1.2" leaves revision null, "1" sets only major, and four or more parts leave all
    	// three null; a null version throws.
    	String[] ss = version.split("\\.");
    	if(ss!=null && ss.length == 3) {
    		this.versionMajor = ss[0];
    		this.versionMinor = ss[1];
    		this.versionRevision = ss[2];
    	} else if(ss!=null && ss.length == 2) {
    		this.versionMajor = ss[0];
    		this.versionMinor = ss[1];
    	} else if(ss!=null && ss.length == 1) {
    		this.versionMajor = ss[0];
    	}
    }

    @Override
    public int compareTo(Object o) {
    	throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public Map toXMap() {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void addHiddenAttribute(String att) {
    	throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void addHiddenAttributes(Collection<String> atts) {
    	throw new RuntimeException("NOT_IMPLEMENTED");
    }

	@Override
	public String getVersion() {
		return version;
	}

	public String getMinorRevision() {
		return minorRevision;
	}
	
	public String getId() {
		return null;
	}
	
	@Override
	public String getCompleteVersion() {
		// With version "1.2" and minor revision "b" this gives "1.2-b"; a void minor revision
		// gives plain "1.2", and toString wraps either in brackets.
		return ObjectHelper.isVoid(getMinorRevision()) ? getVersion() : getVersion() + "-" + getMinorRevision();
	}
	
	@Override
	public String toString() {
		return "[" + getCompleteVersion() + "]";
	}

	public String getVersionMajor() {
		return versionMajor;
	}

	public String getVersionMinor() {
		return versionMinor;
	}

	@Override
	public String getVersionRevision() {
		return versionRevision;
	}
}
