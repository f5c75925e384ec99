/*
 * Keeps one interface's settings in plain fields, with setters that overwrite them and getters
 * that return them as stored. Fields start as null, except active (true) and type (UNKNOWN); desc
 * and virtual have no setter here, so they stay null and false.
 */
package com.welmevio.util.impl.net;

import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkSettingsSetter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Network settings held in memory, for interfaces that are not read from the OS (remote or
 * simulated devices).
 */
public class DummyNetworkInterface implements NetworkSettings, NetworkSettingsSetter {

	private String name;
	private String desc;
	private boolean active = true;
	private boolean virtual;
	private Type type = Type.UNKNOWN;
	private InetAddress address;
	private InetAddress mask;
	private InetAddress gateway;
	private InetAddress broadcast;
	/**
	 * Stored and returned as the same array the caller gave, with no copy.
	 */
	private byte[] macAddress;
	/**
	 * Both lists are final and are handed out as they are, so callers add to them in place;
	 * getDerivedInterfaces is the only way in to the derived list.
	 */
	private final List<NetworkSettings> derived = new ArrayList<NetworkSettings>();
	private final List<InetAddress> dnss = new ArrayList<InetAddress>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public InetAddress getMask() {
		return mask;
	}

	public void setMask(InetAddress mask) {
		this.mask = mask;
	}

	/** Number of leading one bits of the mask. */
	public int getMaskPrefix() {
		if (mask == null)
			return 0;
		int n = 0;
		for (byte b : mask.getAddress())
			n += Integer.bitCount(b & 0xFF);
		return n;
	}

	public InetAddress getGateway() {
		return gateway;
	}

	public void setGateway(InetAddress gateway) {
		this.gateway = gateway;
	}

	public InetAddress getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(InetAddress broadcast) {
		this.broadcast = broadcast;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(byte[] macAddress) {
		this.macAddress = macAddress;
	}

	public List<NetworkSettings> getDerivedInterfaces() {
		return derived;
	}

	public Collection<InetAddress> getDNSs() {
		return dnss;
	}

	public void addDNS(InetAddress dns) {
		dnss.add(dns);
	}

	public String toString() {
		// A missing address prints as "-".
		return "[" + name + " " + (address == null ? "-" : address.getHostAddress()) + " " + type + "]";
	}
}
