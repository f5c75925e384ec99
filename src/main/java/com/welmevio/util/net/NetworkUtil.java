package com.welmevio.util.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Address and MAC conversions, and reachability checks.
 */
public class NetworkUtil {

	/** Host:port tried by the internet access checks; setting com.welmevio.net.InternetTestHost. */
	private static final String INTERNET_TEST_HOST = "com.welmevio.net.InternetTestHost";

	public enum InternetAccess {
		AVAILABLE, NOT_AVAILABLE
	}

	public interface InternetCallback {
		void onError(String msg);

		void callback(InternetAccess result);
	}

	private NetworkUtil() {
	}

	// ---- formatting ----

	/** Bytes as upper case hex pairs joined by ':' (a MAC address). */
	public static String toFormattedString(byte[] b) {
		return toFormattedString(b, true, ':');
	}

	public static String toFormattedString(byte[] b, boolean hex) {
		return toFormattedString(b, hex, hex ? ':' : '.');
	}

	public static String toFormattedString(byte[] b, boolean hex, String separator) {
		if (b == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0 && separator != null)
				sb.append(separator);
			if (hex)
				sb.append(String.format("%02X", b[i] & 0xFF));
			else
				sb.append(b[i] & 0xFF);
		}
		return sb.toString();
	}

	/** hex: upper case hex pairs, else decimal bytes (an IPv4 address with '.'). */
	public static String toFormattedString(byte[] b, boolean hex, char separator) {
		return toFormattedString(b, hex, String.valueOf(separator));
	}

	public static int exportFormattedString(byte[] b, boolean hex, OutputStream out) throws IOException {
		return exportFormattedString(b, hex, hex ? ':' : '.', out);
	}

	/** Writes toFormattedString(b, hex, separator) as ASCII; returns the bytes written. */
	public static int exportFormattedString(byte[] b, boolean hex, char separator, OutputStream out) throws IOException {
		String s = toFormattedString(b, hex, separator);
		if (s == null)
			return 0;
		byte[] bytes = s.getBytes("US-ASCII");
		out.write(bytes);
		return bytes.length;
	}

	public static String getMacAddress(byte[] mac) {
		return toFormattedString(mac, true, ':');
	}

	public static String getMacAddress(byte[] mac, char separator) {
		return toFormattedString(mac, true, separator);
	}

	/**
	 * The MAC address in a reply to the Lantronix discovery query (4 byte header ending in 0xF7,
	 * MAC in bytes 24 to 29); null for other packets.
	 */
	public static byte[] getMacAddress(DatagramPacket p) {
		byte[] d = p.getData();
		int off = p.getOffset();
		if (p.getLength() < 30 || d[off + 3] != (byte) 0xF7)
			return null;
		return Arrays.copyOfRange(d, off + 24, off + 30);
	}

	/** Parses hex pairs with any of ':', '-', '_', '.' or ' ' between them, or none. */
	public static byte[] macFromFormattedString(String s) {
		if (s == null)
			return null;
		return addressFromHexString(s.replaceAll("[:\\-_. ]", ""));
	}

	/** "001122AABBCC" or "00.11.22.AA.BB.CC" → bytes. */
	public static byte[] addressFromHexString(String hex) {
		if (hex == null)
			return null;
		hex = hex.trim().replaceAll("[:\\-_. ]", "");
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("INVALID_HEX " + hex);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/** "192.168.1.2" → its 4 bytes; null when it is not a dotted IPv4 address. */
	public static byte[] addressFromString(String s) {
		if (s == null)
			return null;
		String[] parts = s.trim().split("\\.");
		if (parts.length != 4)
			return null;
		byte[] b = new byte[4];
		try {
			for (int i = 0; i < 4; i++) {
				int v = Integer.parseInt(parts[i]);
				if (v < 0 || v > 255)
					return null;
				b[i] = (byte) v;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return b;
	}

	public static InetAddress ipv4FromString(String s) throws UnknownHostException {
		byte[] b = addressFromString(s);
		if (b == null)
			throw new UnknownHostException("INVALID_IPV4 " + s);
		return InetAddress.getByAddress(b);
	}

	public static String addressToString(InetAddress a) {
		return a == null ? null : a.getHostAddress();
	}

	public static boolean isValidAddress(String s) {
		return addressFromString(s) != null;
	}

	public static boolean addressEquals(InetAddress a, InetAddress b) {
		if (a == null || b == null)
			return a == b;
		return Arrays.equals(a.getAddress(), b.getAddress());
	}

	public static boolean isLoopback(InetAddress a) {
		return a != null && a.isLoopbackAddress();
	}

	/** True when a and b fall in the same network under mask. */
	public static boolean isInSameNetwork(InetAddress a, InetAddress b, InetAddress mask) {
		if (a == null || b == null || mask == null)
			return false;
		byte[] x = a.getAddress(), y = b.getAddress(), m = mask.getAddress();
		if (x.length != y.length || x.length != m.length)
			return false;
		for (int i = 0; i < x.length; i++)
			if ((x[i] & m[i]) != (y[i] & m[i]))
				return false;
		return true;
	}

	public static boolean isLocalAddress(InetAddress local, InetAddress remote, InetAddress mask) {
		return isInSameNetwork(local, remote, mask);
	}

	// ---- reachability ----

	public static boolean ping(String address) {
		try {
			return InetAddress.getByName(address).isReachable(2000);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isSocketOpened(InetAddress address, int port, int timeout) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(address, port), timeout);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Tries a TCP connection to the internet test host within timeout ms. */
	public static boolean estimateInternetAccess(int timeout) {
		String hp = System.getProperty(INTERNET_TEST_HOST, "www.google.com:80");
		int i = hp.lastIndexOf(':');
		try {
			String host = i > 0 ? hp.substring(0, i) : hp;
			int port = i > 0 ? Integer.parseInt(hp.substring(i + 1)) : 80;
			return isSocketOpened(InetAddress.getByName(host), port, timeout);
		} catch (UnknownHostException | NumberFormatException e) {
			return false;
		}
	}

	/** Runs estimateInternetAccess on its own thread and reports to the callback. */
	public static void haveInternetAccessWithCallback(final int timeout, final InternetCallback callback) {
		Thread t = new Thread(() -> {
			try {
				callback.callback(estimateInternetAccess(timeout) ? InternetAccess.AVAILABLE : InternetAccess.NOT_AVAILABLE);
			} catch (RuntimeException e) {
				callback.onError(e.getMessage());
			}
		}, "InternetAccessCheck");
		t.setDaemon(true);
		t.start();
	}
}
