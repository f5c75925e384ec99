package com.welmevio.adrd_m4_100;

import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.util.crc.CRC16CCITT;
import com.thingmagic.ReaderException;

/**
 * The ThingMagic module of an ADRD-M4-100 board, reached like the M2-50's through the board's
 * Lantronix bridge. The board's MSP430 shares the serial line and answers its own
 * commands (sensors, buzzer, speaker, GPO operations, fast mux, module reset, its baud rate) in
 * the module's framing: FF len op data CRC, answered by FF len op status(2) data CRC, the CRC-16
 * CCITT of len to data, high byte first; a status other than 0 is an error.
 */
public class ADRD_M4_100_Ethernet extends ADRD_M2_50_Ethernet {

	public enum SENSOR_ID {
		SENSOR_LIGHT, SENSOR_HUMIDITY, SENSOR_POE_TEMPERATURE, SENSOR_AUX_TEMPERATURE
	}

	static final int OP_GET_INFO = 0x80;
	static final int OP_GET_SENSOR = 0x81;
	static final int OP_BUZZER = 0x82;
	static final int OP_SPEAKER = 0x83;
	static final int OP_GPO_OPERATION = 0x84;
	static final int OP_GPO_KEEPALIVE = 0x85;
	static final int OP_RESET_M6E = 0x86;
	static final int OP_FAST_MUX = 0x87;
	static final int OP_MSP_BAUDRATE = 0x88;

	private static final int TIMEOUT = 2000;

	private volatile boolean specificOps = true;

	public ADRD_M4_100_Ethernet(String address) throws ReaderException {
		this(address, new ADRD_LantronixConfig(LantronixUtil.Devices.MATCHPORT_AR, null, false, 15000L));
	}

	public ADRD_M4_100_Ethernet(String address, ADRD_LantronixConfig lantronix) throws ReaderException {
		super(address, lantronix);
	}

	/** Sets the module's GPO lines without holding the caller for the board's other traffic. */
	public void gpoSetAsynch(GpioPin[] pins) throws ReaderException {
		gpoSet(pins);
	}

	/** While off, the board's own commands are refused (e.g. while the reading restarts). */
	public void enableSpecificOps(boolean enable) {
		specificOps = enable;
	}

	/** The level of the sensor (SENSOR_ID ordinal + 1), sent in hundredths. */
	public float cmdGetSensor(int sensorID) throws ReaderException {
		byte[] d = msp(OP_GET_SENSOR, TIMEOUT, (byte) sensorID);
		if (d.length < 2)
			throw new ReaderException("Short sensor answer");
		return ((short) ((d[0] & 0xFF) << 8 | d[1] & 0xFF)) / 100f;
	}

	/** The board's code bytes, then firmware version and revision. */
	public byte[] cmdGetInfo() throws ReaderException {
		return msp(OP_GET_INFO, TIMEOUT);
	}

	public void cmdSetBuzzerAsynch(int ton, int toff, int total) throws ReaderException {
		msp(OP_BUZZER, TIMEOUT, concat(new byte[] {1}, u16(ton), u16(toff), u16(total)));
	}

	public void cmdSetSpeakerAsynch(int freq, int volume, int ton, int toff, int total) throws ReaderException {
		msp(OP_SPEAKER, TIMEOUT, concat(new byte[] {1}, u16(freq), new byte[] {(byte) volume}, u16(ton), u16(toff), u16(total)));
	}

	/** Blinks the line and answers when the operation has ended. */
	public void cmdGPOOperation(int line, int ton, int toff, int total) throws ReaderException {
		msp(OP_GPO_OPERATION, TIMEOUT + Math.max(total, 0), concat(new byte[] {0, (byte) line}, u16(ton), u16(toff), u16(total)));
	}

	public void cmdGPOOperationAsynch(int line, int ton, int toff, int total) throws ReaderException {
		msp(OP_GPO_OPERATION, TIMEOUT, concat(new byte[] {1, (byte) line}, u16(ton), u16(toff), u16(total)));
	}

	/** Keeps the line high while the board hears from the host within timer ms. */
	public void cmdGPOKeepAlive(int line, int timer) throws ReaderException {
		msp(OP_GPO_KEEPALIVE, TIMEOUT, concat(new byte[] {(byte) line}, u16(timer)));
	}

	public void cmdResetM6e() throws ReaderException {
		msp(OP_RESET_M6E, TIMEOUT);
	}

	public void cmdSetFastMuxModeOn(int mux1Bits, int mux2Bits) throws ReaderException {
		msp(OP_FAST_MUX, TIMEOUT, (byte) 1, (byte) mux1Bits, (byte) mux2Bits);
	}

	public void cmdSetFastMuxModeOff() throws ReaderException {
		msp(OP_FAST_MUX, TIMEOUT, (byte) 0, (byte) 0, (byte) 0);
	}

	public void cmdSetMSPBaudrate(int rate) throws ReaderException {
		msp(OP_MSP_BAUDRATE, TIMEOUT, (byte) (rate >> 24), (byte) (rate >> 16), (byte) (rate >> 8), (byte) rate);
	}

	/** Sends one MSP430 command and gives the data of its answer. */
	protected synchronized byte[] msp(int op, int timeout, byte... data) throws ReaderException {
		if (!specificOps)
			throw new ReaderException("Board operations are disabled");
		byte[] m = new byte[data.length + 5];
		m[0] = (byte) 0xFF;
		m[1] = (byte) data.length;
		m[2] = (byte) op;
		System.arraycopy(data, 0, m, 3, data.length);
		crc(m, 1, data.length + 2);
		ethernet.sendBytes(m, 0, m.length);

		byte[] head = new byte[5];
		ethernet.receiveBytes(head, 0, 5, timeout);
		if (head[0] != (byte) 0xFF || head[2] != (byte) op)
			throw new ReaderException("Unexpected answer to op 0x" + Integer.toHexString(op));
		int len = head[1] & 0xFF;
		byte[] r = new byte[len + 7];
		System.arraycopy(head, 0, r, 0, 5);
		ethernet.receiveBytes(r, 5, len + 2, timeout);
		short crc = CRC16CCITT.calcCRC(r, 1, len + 4);
		if (r[len + 5] != (byte) (crc >> 8) || r[len + 6] != (byte) crc)
			throw new ReaderException("CRC error in answer to op 0x" + Integer.toHexString(op));
		int status = (r[3] & 0xFF) << 8 | r[4] & 0xFF;
		if (status != 0)
			throw new ReaderException("Board error 0x" + Integer.toHexString(status) + " for op 0x" + Integer.toHexString(op));
		byte[] out = new byte[len];
		System.arraycopy(r, 5, out, 0, len);
		return out;
	}

	/** Writes the CRC of length bytes from offset after them. */
	static void crc(byte[] m, int offset, int length) {
		short crc = CRC16CCITT.calcCRC(m, offset, length);
		m[offset + length] = (byte) (crc >> 8);
		m[offset + length + 1] = (byte) crc;
	}

	private static byte[] u16(int v) {
		return new byte[] {(byte) (v >> 8), (byte) v};
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
