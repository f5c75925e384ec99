/*
 * Builds the network settings of every interface the JVM reports on first use, and caches them
 * until reset. load joins java.net data with default gateways parsed from /proc/net/route, and
 * guesses DHCP from whether a dhclient lease file exists. All query methods read that cache. apply
 * turns settings into one shell line of ip (or dhclient) steps joined by &&, runs it, treats any
 * error output as failure and always clears the cache, so the next query rereads the host.
 */
package com.welmevio.os.linux;

import com.welmevio.os.OSUtil;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Network management of a Linux host: reads the interfaces through java.net and the gateway from
 * /proc/net/route, and applies settings with the ip command (DHCP with dhclient).
 */
public class LinuxNetworkManagement extends InitializableBase implements NetworkManagement {

	private static ClassLog log = ClassLogFactory.getLog("[NETWORK]");

	private Map<String, NetworkSettings> settings;

	/**
	 * Synchronized so concurrent first calls build the map once; after a SocketException the
	 * interfaces gathered so far, possibly none, stay cached until reset.
	 */
	private synchronized Map<String, NetworkSettings> load() {
		if (settings == null) {
			Map<String, NetworkSettings> m = new LinkedHashMap<String, NetworkSettings>();
			Map<String, InetAddress> gateways = readGateways();
			try {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					DummyNetworkInterface ns = new DummyNetworkInterface();
					ns.setName(ni.getName());
					ns.setMacAddress(ni.getHardwareAddress());
					ns.setActive(ni.isUp());
					// An interface counts as DHCP only when a dhclient lease file for its name
					// exists, otherwise STATIC.
					ns.setType(new File("/var/lib/dhcp/dhclient." + ni.getName() + ".leases").exists()
							? NetworkSettings.Type.DHCP : NetworkSettings.Type.STATIC);
					// Only the first IPv4 address is kept; an interface without one keeps a null
					// address and mask.
					for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
						if (ia.getAddress() instanceof Inet4Address) {
							ns.setAddress(ia.getAddress());
							ns.setMask(prefixToMask(ia.getNetworkPrefixLength()));
							break;
						}
					}
					ns.setGateway(gateways.get(ni.getName()));
					m.put(ni.getName(), ns);
				}
			} catch (SocketException e) {
				log.error("Unable to list the network interfaces: " + e.getMessage());
			}
			settings = m;
		}
		return settings;
	}

	/** Default gateways by interface, from the hex table of /proc/net/route. */
	private Map<String, InetAddress> readGateways() {
		Map<String, InetAddress> ret = new LinkedHashMap<String, InetAddress>();
		File f = new File("/proc/net/route");
		if (!f.canRead()) {
			return ret;
		}
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			// The first line holds the column headers and is discarded.
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				// Columns are interface, destination and gateway; destination 00000000 marks a
				// default route, and only the first one per interface is kept.
				if (p.length > 2 && "00000000".equals(p[1]) && !ret.containsKey(p[0])) {
					// The gateway is hex of a little-endian word, so its low byte is the first
					// octet: 0101A8C0 gives 192.168.1.1.
					long g = Long.parseLong(p[2], 16);
					ret.put(p[0], InetAddress.getByAddress(new byte[] {
						(byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24)}));
				}
			}
		} catch (IOException e) {
			log.warn("Unable to read the routes: " + e.getMessage());
		}
		return ret;
	}

	private static InetAddress prefixToMask(int prefix) throws SocketException {
		// Prefix 0 needs its own case because Java shifts by 32 mod 32, leaving -1; prefix 24
		// gives 0xFFFFFF00, that is 255.255.255.0.
		int m = prefix == 0 ? 0 : -1 << (32 - prefix);
		try {
			return InetAddress.getByAddress(new byte[] {(byte) (m >>> 24), (byte) (m >>> 16), (byte) (m >>> 8), (byte) m});
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	private static int maskToPrefix(InetAddress mask) {
		int n = 0;
		for (byte b : mask.getAddress()) {
			n += Integer.bitCount(b & 0xff);
		}
		return n;
	}

	public Set<String> getDevices() {
		return new LinkedHashSet<String>(load().keySet());
	}

	public Set<String> getDevices(DeviceFilter filter) {
		Set<String> ret = new LinkedHashSet<String>();
		for (Map.Entry<String, NetworkSettings> e : load().entrySet()) {
			if (filter == null || filter.accepts(e.getValue())) {
				ret.add(e.getKey());
			}
		}
		return ret;
	}

	public NetworkSettings getSettings(String name) {
		return load().get(name);
	}

	public NetworkSettings getSettingsForNetwork(InetAddress address) {
		for (NetworkSettings ns : load().values()) {
			// A null query address matches nothing, and the method returns null.
			if (ns.getAddress() == null || ns.getMask() == null || address == null) {
				continue;
			}
			byte[] a = address.getAddress(), b = ns.getAddress().getAddress(), m = ns.getMask().getAddress();
			if (a.length != b.length) {
				continue;
			}
			boolean same = true;
			for (int i = 0; i < a.length && same; i++) {
				same = (a[i] & m[i]) == (b[i] & m[i]);
			}
			if (same) {
				return ns;
			}
		}
		return null;
	}

	public NetworkSettings getFirst() {
		for (NetworkSettings ns : load().values()) {
			// Picks the first interface in enumeration order with a non-loopback address.
			if (ns.getAddress() != null && !ns.getAddress().isLoopbackAddress()) {
				return ns;
			}
		}
		return null;
	}

	public boolean apply(NetworkSettings ns) {
		String name = ns.getName();
		try {
			String cmd;
			// The interface name is not written into the script text; the script refers to it as
			// $1, bound by the trailing "sh" and name arguments.
			String arg = "\"$1\"";
			if (NetworkSettings.Type.DHCP == ns.getType()) {
				cmd = "ip addr flush dev " + arg + " && dhclient " + arg;
			} else {
				// The steps are flush, add address/prefix, bring the link up, then optionally
				// replace the default route; && stops at the first failing step.
				cmd = "ip addr flush dev " + arg + " && ip addr add " + ns.getAddress().getHostAddress() + "/"
						+ maskToPrefix(ns.getMask()) + " dev " + arg + " && ip link set " + arg + " up";
				if (ns.getGateway() != null) {
					cmd += " && ip route replace default via " + ns.getGateway().getHostAddress() + " dev " + arg;
				}
			}
			log.info("Applying network settings to " + name + ": " + cmd);
			BufferedReader[] brs = OSUtil.runOSCommandX(new String[] {"/bin/sh", "-c", cmd, "sh", name});
			// Success is judged only by empty error output, so any text there, even a warning,
			// returns false.
			String error = FileUtil.readerToString(brs[1]);
			if (!ObjectHelper.isVoid(error)) {
				log.error("Unable to apply network settings to " + name + ": " + error);
				return false;
			}
			return true;
		} catch (IOException e) {
			log.error("Unable to apply network settings to " + name + ": " + e.getMessage());
			return false;
		} finally {
			// Runs on every outcome so the next query rebuilds the settings from the host.
			reset();
		}
	}

	public synchronized void reset() {
		settings = null;
	}
}
