/*
 * Read and write view of one interface's settings: addresses as InetAddress, the MAC as raw bytes,
 * DNS servers and derived interfaces.
 */
package com.welmevio.util.net;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

/**
 * Settings of one network interface.
 */
public interface NetworkSettings {

	/**
	 * How the interface gets its address; DummyNetworkInterface starts at UNKNOWN.
	 */
	public enum Type {
		DHCP, STATIC, UNKNOWN
	}

	String getName();

	String getDesc();

	boolean isActive();

	boolean isVirtual();

	Type getType();

	void setType(Type type);

	InetAddress getAddress();

	void setAddress(InetAddress address);

	InetAddress getMask();

	void setMask(InetAddress mask);

	/**
	 * The number of one bits in the mask, e.g. 24 for 255.255.255.0.
	 */
	int getMaskPrefix();

	InetAddress getGateway();

	void setGateway(InetAddress gateway);

	InetAddress getBroadcast();

	void setBroadcast(InetAddress broadcast);

	byte[] getMacAddress();

	void setMacAddress(byte[] mac);

	List<NetworkSettings> getDerivedInterfaces();

	Collection<InetAddress> getDNSs();

	void addDNS(InetAddress dns);
}
