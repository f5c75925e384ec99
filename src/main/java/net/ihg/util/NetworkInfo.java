package net.ihg.util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

/** MAC addresses of this machine's network interfaces, as XX:XX:XX:XX:XX:XX. */
public class NetworkInfo {

	/** The MAC of the named interface. */
	public static String getMacAddress(String iface) throws IOException {
		NetworkInterface ni = NetworkInterface.getByName(iface);
		byte[] mac = ni == null ? null : ni.getHardwareAddress();
		if (mac == null) throw new IOException("No hardware address for interface " + iface);
		return format(mac);
	}

	/** The MAC of the first interface (not loopback) that has one. */
	public static String getMacAddress() throws IOException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
			if (mac != null && mac.length > 0) return format(mac);
		}
		throw new IOException("No network interface with a hardware address");
	}

	private static String format(byte[] mac) {
		return HexStringX.printHex(mac, 0, mac.length, true).replace(' ', ':');
	}
}
