/*
 * Holds serial-line settings in public mutable fields, defaulting to 9600 baud, 8 data bits, 1
 * stop bit, no parity and no flow control; fromParams builds one from numbers and names.
 */
package com.welmevio.util.net;

/**
 * Settings of a serial line.
 */
public class RS232Config {

	public enum DATA {
		BITS_5, BITS_6, BITS_7, BITS_8
	}

	public enum STOP {
		BITS_1, BITS_2
	}

	public enum PARITY {
		NONE, EVEN, ODD, MARK, SPACE
	}

	public enum FLOW {
		NONE, RTSCTS, XONXOFF
	}

	public int speed = 9600;
	public DATA data = DATA.BITS_8;
	public STOP stop = STOP.BITS_1;
	public PARITY parity = PARITY.NONE;
	public FLOW flow = FLOW.NONE;

	/** From a baud rate, data bits (5-8), stop bits (1-2) and parity and flow names. */
	public static RS232Config fromParams(int speed, int dataBits, int stopBits, String parity, String flow) {
		RS232Config c = new RS232Config();
		c.speed = speed;
		// Bit counts map to enum names, so 7 gives BITS_7; an unlisted count such as 9, or an
		// unknown parity or flow name, makes valueOf throw IllegalArgumentException.
		c.data = DATA.valueOf("BITS_" + dataBits);
		c.stop = STOP.valueOf("BITS_" + stopBits);
		c.parity = PARITY.valueOf(parity.trim().toUpperCase());
		c.flow = FLOW.valueOf(flow.trim().toUpperCase());
		return c;
	}

	public String toString() {
		return speed + " " + data + " " + stop + " " + parity + " " + flow;
	}
}
