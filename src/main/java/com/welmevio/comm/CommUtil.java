package com.welmevio.comm;

import java.util.regex.Pattern;

/**
 * Serial port helpers.
 */
public class CommUtil {

	/** Unix tty devices (/dev/ttyS0, /dev/ttyUSB0, /dev/cu.usbserial) and Windows COM ports. */
	private static final Pattern COMM_PORT = Pattern.compile("^(/dev/(tty|cu\\.)\\S+|COM\\d+)$", Pattern.CASE_INSENSITIVE);

	public static boolean isCommPort(String address) {
		return address != null && COMM_PORT.matcher(address.trim()).matches();
	}
}
