package com.welmevio.spec.device.discovery;

/**
 * Constants of the discovery of devices behind Lantronix modules: the module answers on
 * UDP_PORT, and tunnels TCP_PORT to the MCU, which answers the GET_INFO request of its UART
 * protocol (header 0xFF, payload length, opcode, payload, CRC high, CRC low) with its product
 * code, firmware version and revision.
 */
public interface WelmevioDiscoveryProtocol {

	/** Discovery (query) port of the Lantronix modules. */
	public static final int UDP_PORT = 30718;

	/** Port of the module's serial tunnel to the MCU. */
	public static final int TCP_PORT = 10001;

	/** Opcode of the firmware information request and response. */
	public static final byte INFO_COMMAND = (byte) 0xF0;

	/** Opcode of the firmware information response of the extended protocol. */
	public static final byte INFO_COMMAND2 = (byte) 0xF1;

	/** The firmware information request: header, no payload, INFO_COMMAND, CRC. */
	public static final byte[] GET_INFO_COMMAND = new byte[] { (byte) 0xFF, 0x00, INFO_COMMAND, (byte) 0x1D, (byte) 0xFF };

	/** Synchronisation sent before a request: a run of header bytes clears any half message. */
	public static final byte[] FLUSH_DATA = flushData();

	/** Index of the product code in the response, after header, length, opcode and 2-byte status. */
	public static final int GET_INFO_RESPONSE_DATA_INDEX = 5;

	/** Least payload of the response: a 3-byte code, the version and the revision. */
	public static final int GET_INFO_MIN_DATA_LENGTH = 5;

	/** Least length of a response with the least payload and its CRC. */
	public static final int GET_INFO_RESPONSE_LENGTH = GET_INFO_RESPONSE_DATA_INDEX + GET_INFO_MIN_DATA_LENGTH + 2;

	private static byte[] flushData() {
		byte[] b = new byte[256];
		java.util.Arrays.fill(b, (byte) 0xFF);
		return b;
	}
}
