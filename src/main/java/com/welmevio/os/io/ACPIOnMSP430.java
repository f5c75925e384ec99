/*
 * Drives a power-control microcontroller over an RXTX serial port and exposes it through the ACPI
 * and GPIO management interfaces: A/D readings, two output lines, timed restart, work time, retry
 * counters, RF and global shutdown, restart and reset. Every command is a frame of a 0xFF header,
 * payload length, opcode, payload and a two-byte CRC from calcCrc; replies add two status bytes
 * after the opcode, and a nonzero status counts as failure. The port is opened lazily by initReal,
 * which most public operations call with force set. Once the port is open, a 48-byte run of 0xFF
 * resynchronises the stream before a firmware-info request and three parameter reads. sendAsynch
 * writes without waiting, while the send and sendWithRetries pairs wait up to 400 ms for a reply,
 * check it, and resynchronise between attempts; the port, its streams and the init flags are
 * shared state, guarded by synchronizing on the instance and cleared by shutdown.
 */
package com.welmevio.os.io;

import com.welmevio.os.OSUtil;
import com.welmevio.os.linux.GPIOManagementSupport;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.power.ACPI;
import com.welmevio.spec.power.ACPISetter;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteArray;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.LogUtil;
import com.welmevio.util.NetworkDeviceUtil;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * An implementation of ACPI based on a MSP430 UART controlled power module.
 */
public class ACPIOnMSP430 extends GPIOManagementSupport implements ACPI,
		ACPISetter {
	/**
	 * Shared logger for all instances, tagged "[ACPI]".
	 */
	protected static ClassLog log = ClassLogFactory.getLog("[ACPI]");

	/**
	 * MCU whose device ID is attached to error reports in initReal; while it is null the reports
	 * carry an empty ID.
	 */
	private MCU mcu;

	/**
	 * Port name and speed read in onInit; the name must equal a CommPortIdentifier name exactly
	 * for initSerialPort to find it.
	 */
	private String uart;
	private int baudrate;

	/**
	 * Open serial port and its streams, set by initSerialPort and initReal and nulled by shutdown;
	 * every sender writes to msp430Out, so it depends on these being set first.
	 */
	private SerialPort msp430Serial;
	private InputStream msp430In;
	private OutputStream msp430Out;

	/**
	 * ADC resolution; raw readings are divided by 2^12 = 4096 to give a fraction of full scale, so
	 * a raw 2048 becomes 0.5.
	 */
	private static final byte MSP430_AD_BITS = 12;

	/**
	 * Index of the payload length byte, which follows the header at index 0 in both requests and
	 * replies.
	 */
	private static final byte LENGTH_INDEX = 1;

	/**
	 * Start-of-frame byte; as a signed Java byte it equals -1, which is why verifyHeader's message
	 * says "Expected -1".
	 */
	private static final byte HEADER = (byte) 0xFF;

	/**
	 * Opcodes are written with setu8 into byte 2 of a request, and each reply must echo the same
	 * opcode, which verifyHeader compares as signed bytes.
	 */
	private static final short MSG_OPCODE_FW_INFO = 0xF0;

	private static final short MSG_OPCODE_GET_AD = 0xF1;

	private static final short MSG_OPCODE_PARAM_SET = 0xF2;

	private static final short MSG_OPCODE_PARAM_GET = 0xF3;

	private static final short MSG_OPCODE_DECREASE_RETRIES = 0xF4;

	private static final short MSG_OPCODE_RESET = 0xF5;

	private static final short MSG_OPCODE_START_STOP = 0xF6;

	private static final short MSG_OPCODE_GETALL_AD = 0xF7;

	private static final short MSG_OPCODE_GPO_SET = 0xE0;

	private static final short MSG_OPCODE_GPO_OP = 0xE1;

	private static final short MSG_OPCODE_RF_SHUTDOWN = 0xE2;

	private static final short MSG_OPCODE_GLOBAL_SHUTDOWN = 0xE3;

	private static final short MSG_OPCODE_GLOBAL_RESTART = 0xE4;

	/**
	 * Upper bound on the reply length byte accepted by verifyHeader.
	 */
	private static final int MSG_MAX_RESPONSE_LENGTH = 50;

	/**
	 * Reported by getBatteryType and getSupplyType; nothing in this class assigns them, so they
	 * stay UNKNOWN unless set elsewhere.
	 */
	protected BatteryType batteryType = BatteryType.UNKNOWN;
	protected SupplyType supplyType = SupplyType.UNKNOWN;

	/**
	 * Firmware info parsed during initReal and returned by getVersion; checkCRC turns on reply CRC
	 * verification in both send variants.
	 */
	private FirmwareInfo fi;
	private boolean checkCRC;

	/**
	 * inited marks a completed handshake; delayInit lets an unforced init() succeed without
	 * touching the port; retries is the attempt count passed to sendWithRetries, which makes at
	 * least one attempt even when it is zero or negative.
	 */
	private boolean inited;
	private boolean delayInit;
	private int retries;

	/**
	 * True once the port is open and configured; kept apart from inited so a failed handshake can
	 * be retried on the port that is already open.
	 */
	private boolean serialPortInited = false;
	/**
	 * When set, the four-argument send logs every received chunk.
	 */
	protected boolean debugTransport;

	/**
	 * Reads configuration with defaults. The port is not opened here; with delayInit true, the
	 * default, it is opened on the first forced initReal.
	 */
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		uart = ch.getString("uart", "/dev/ttyO4");
		baudrate = ch.getInt("baudrate", 38400);
		retries = ch.getInt("retries", 2);
		debug = ch.getBoolean("debug", false);
		debugTransport = ch.getBooleanX("debugTransport",
				"com.welmevio.msp430.DebugTransport", false);

		verbose = ch.getBoolean("verbose", false);
		checkCRC = ch.getBoolean("checkCRC", false);

		delayInit = ch.getBoolean("delayInit", true);
		// initReal is called anyway by other methods.
	}

	/**
	 * Unforced: when delayInit is set this returns true at once, so a true result does not mean
	 * the port is open.
	 */
	@Override
	public synchronized boolean init() {
		return initReal(false);
	}

	/**
	 * Opens the port and performs the handshake once; later calls return true at once until
	 * shutdown clears inited. On failure the error is logged and posted to the AdvanNet status,
	 * and false is returned so the public callers can throw "Unable to init ACPI".
	 */
	private synchronized boolean initReal(boolean force) {
		if (inited) {
			return true;
		}
		if (!force) {
			if (delayInit) {
				return true;
			}
		}
		// Records that the streams were obtained, letting the IOException branch tell a silent
		// device apart from an unusable port.
		boolean portOk = false;
		try {
			initSerialPort(uart);

			msp430In = msp430Serial.getInputStream();
			msp430Out = msp430Serial.getOutputStream();

			portOk = true;
			// send a large synch just in case
			sendAsynch(getSynchMessage());

			// send a firmware info command and retrieve info
			ByteArray m = new ByteArray();
			// Firmware-info request with payload length 0, so the frame is header, 0, opcode and
			// two CRC bytes; five data bytes are expected back, and the info is parsed from offset
			// 10 of the reply buffer.
			m.setu8(HEADER);
			m.setu8(0); // payload length
			m.setu8(MSG_OPCODE_FW_INFO);// command
			addCRC(m);
			// Up to retries attempts, with a sync frame sent after each failure.
			ByteArray r = sendWithRetries(m, 5, retries);
			fi = NetworkDeviceUtil.parseFirmwareInfo(r.data, 10);

			// init: restart time, work time and retries.
			try {
				// A 50 ms pause separates each request from the next.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Parameters 2, 1 and 3 are the ones written by setWorkTime, scheduleRestart and
			// setRetries; here they are read only for the log line.
			int wakeupTime = getParameter(2);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int restartTime = getParameter(1);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Local variable for the log; the retries field used for resending is unchanged.
			int retries = getParameter(3);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			log.info("ACPI control fw: " + fi + " Restart time: " + restartTime
					+ " s, retries: " + retries + ", work time: " + wakeupTime
					+ " s.");
			// Set only after every handshake step succeeded; any exception leaves it false, so the
			// next forced call tries again, reusing the port if it was already opened.
			inited = true;
			return true;
		} catch (NoSuchPortException e) {
			// Each catch posts an ADVANNET_INTERNAL_ERROR status message with the MCU's device ID,
			// or an empty ID when no MCU has been set.
			String msg = "Port "
					+ uart
					+ " cannot be found. The external IO module may be disconnected or another process may be using it?";
			log.warn(msg);
			if (debug) {
				log.info("NoSuchPortException", e);
			}
			MCU mcu = getMCU();
			String id = mcu != null ? mcu.getDevice().getID() : "";
			AdvanNetUtil
					.getStatus()
					.addMessage(
							AdvanNetUtil
									.createMessage(
											AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
											id,
											"Unknown error ("
													+ msg
													+ ") at device: "
													+ id,
											e), true, 0);
		} catch (PortInUseException e) {
			String msg = "Port "
					+ uart
					+ " is in use. Are there other instances using the external IO module?";
			log.warn(msg);
			if (debug) {
				log.info("PortInUseException", e);
			}
			MCU mcu = getMCU();
			String id = mcu != null ? mcu.getDevice().getID() : "";
			AdvanNetUtil
					.getStatus()
					.addMessage(
							AdvanNetUtil
									.createMessage(
											AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
											id,
											"Unknown error ("
													+ msg
													+ ") at device: "
													+ id,
											e), true, 0);
		} catch (UnsupportedCommOperationException e) {
			String msg = "Port " + uart
					+ " is not supported. Is the external IO module connected?";
			log.warn(msg);
			if (debug) {
				log.info("UnsupportedCommOperationException", e);
			}
			MCU mcu = getMCU();
			String id = mcu != null ? mcu.getDevice().getID() : "";
			AdvanNetUtil
					.getStatus()
					.addMessage(
							AdvanNetUtil
									.createMessage(
											AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
											id,
											"Unknown error ("
													+ msg
													+ ") at device: "
													+ id,
											e), true, 0);

		} catch (IOException e) {
			// IOException reports are gated by LogUtil.shouldLogWithTimeFrequency with a 300000 ms
			// window under this key, so repeated forced inits against a silent device do not flood
			// the log or the status.
			if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "IOX",
					300000)) {
				String msg = null;
				if (portOk) {
					msg = "Port "
							+ uart
							+ " is successfully connected but it does not respond to init commands. Perhaps the ACPI is in sleep mode?";
				} else {
					msg = "Port " + uart + " seems unusable.";
				}
				log.warn(msg, e);
				MCU mcu = getMCU();
				String id = mcu != null ? mcu.getDevice().getID() : "";
				AdvanNetUtil
						.getStatus()
						.addMessage(
								AdvanNetUtil
										.createMessage(
												AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
												id,
												"Unknown error ("
														+ msg
														+ ") at device: "
														+ id,
												e), true, 0);
			}
		} catch (Throwable e) {
			// Any other failure, Errors included, ends here and also returns false.
			String msg = "Unexpected error while connecting to port " + uart
					+ " :" + e.getMessage();
			log.error(msg, e);
			MCU mcu = getMCU();
			String id = mcu != null ? mcu.getDevice().getID() : "";
			AdvanNetUtil
					.getStatus()
					.addMessage(
							AdvanNetUtil
									.createMessage(
											AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
											id,
											"Unknown error ("
													+ msg
													+ ") at device: "
													+ id,
											e), true, 0);
		}
		return false;
	}

	/**
	 * Builds 48 bytes of 0xFF. Because index 1 is also 0xFF, sendAsynch recognises this frame by
	 * its length byte and writes all 48 bytes instead of length+5.
	 */
	private ByteArray getSynchMessage() {
		ByteArray ba = new ByteArray(3 + 45);
		for (int i = 0; i < 48; i++) {
			ba.data[i] = (byte) 0xFF;
		}
		return ba;
	}

	/**
	 * Closes the port and resets both init flags so the next forced initReal reopens the port and
	 * repeats the handshake.
	 */
	@Override
	public void shutdown() {
		synchronized (this) {
			if (msp430Serial != null) {
				msp430Serial.close();
				msp430Serial = null;
			}
			msp430In = null;
			msp430Out = null;
			serialPortInited = false;
			inited = false;
		}
	}

	/**
	 * Forces init, then sends a two-byte payload of line number and level (1 high, 0 low) as a
	 * 7-byte frame without reading any reply.
	 */
	@Override
	public void setGPO(int number, boolean high) throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}

		// set gpo to low or high level but do not wait for ACK. (i.e. respond
		// doesn't matter)
		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(2); // payload length
		m.setu8(MSG_OPCODE_GPO_SET); // command
		m.setu8(number);
		m.setu8(high ? 1 : 0);
		addCRC(m);
		sendAsynch(m);
	}

	/**
	 * CRC covers the length byte, opcode and payload (length+2 bytes from index 1) and is appended
	 * high byte first, so it must be called after the payload is written. For setParameter, length
	 * 5 gives a CRC over indexes 1..7 appended at 8 and 9, a 10-byte frame.
	 */
	private void addCRC(ByteArray m) {
		int crc = calcCrc(m.data, 1, m.data[LENGTH_INDEX] + 2);
		m.setu8(((crc >> 8) & 0xFF));
		m.setu8((crc & 0xFF));
	}

	/**
	 * Recomputes the CRC from index 1 over length+2 bytes and compares its high and low bytes with
	 * the reply bytes at length+6 and length+5; consulted only when checkCRC is set.
	 */
	private boolean verifyCRC(ByteArray m) {
		int crc = calcCrc(m.data, 1, m.data[LENGTH_INDEX] + 2);
		if (verbose) {
			System.out.println(HexStringX.printFullHex(crc) + " CRC " + (byte) ((crc >> 8) & 0xFF)
					+ "" + (byte) (crc & 0xFF));
			System.out
					.println(m.data[m.data[LENGTH_INDEX] + 4 + 2] + " " + m.data[m.data[LENGTH_INDEX] + 4 + 1]); // CRC
		}
		return ((byte) ((crc >> 8) & 0xFF)) == m.data[m.data[LENGTH_INDEX] + 4
				+ 2]
				&& ((byte) (crc & 0xFF)) == m.data[m.data[LENGTH_INDEX] + 4 + 1];
	}

	/**
	 * Writes and flushes without reading. The byte count is length+5 (header, length, opcode,
	 * payload, two CRC), or 48 for the sync frame; a zero-payload command writes 5 bytes.
	 */
	private synchronized void sendAsynch(ByteArray m) throws IOException {
		int length = m.data[LENGTH_INDEX] == HEADER ? 48
				: m.data[LENGTH_INDEX] + 5;
		if (verbose) {
			log.info("Sending: " + HexStringX.printHex(m.data, 0, length));
		}
		msp430Out.write(m.data, 0, length);
		msp430Out.flush();
	}

	/**
	 * Calls send up to max(retries, 1) times, sending a sync frame after each failure. If the sync
	 * write itself fails, the original exception is thrown; otherwise the last exception is
	 * rethrown when the attempts run out.
	 */
	private synchronized ByteArray sendWithRetries(ByteArray m, int length, int retries)
			throws IOException {
		IOException e = null;
		retries = Math.max(retries, 1);
		while (retries-- > 0) {
			try {
				return send(m, length);
			} catch (IOException ee) {
				try {
					// retry but we need to sync the stream first
					sendAsynch(getSynchMessage());
					e = ee;
				} catch (Exception e2) {
					throw ee;
				}
			}
		}
		throw e;
	}

	/**
	 * Reads into a caller-supplied buffer and keeps transport errors (IOException) apart from
	 * device status errors (MCUException). Before a retry it clears the buffer, sends the sync
	 * frame, drains pending input with consumeAll and turns on debug logging for the next attempt;
	 * no sync is sent after the final attempt.
	 */
	protected synchronized void sendWithRetries(ByteArray outgoing,
			ByteArray ingoing, int length, int retries) throws IOException,
			MCUException {
		IOException e = null;
		MCUException me = null;
		boolean isRetry = false;
		retries = Math.max(retries, 1);
		while (retries-- > 0) {
			try {
				send(outgoing, ingoing, length, isRetry);
				return;
			} catch (IOException ee) {
				ingoing.clear();
				if (retries > 0) {
					try {
						// retry but we need to sync the stream first
						int l = outgoing.data[LENGTH_INDEX];
						log.info("sendWithRetries() retrying message: "
								+ HexStringX.printHex(outgoing.data, 0, l + 5));
				
						sendAsynch(getSynchMessage());
						consumeAll();
						isRetry = true;
					} catch (Exception e2) {
						throw ee;
					}
				}
				e = ee;
			} catch (MCUException eee) {
				ingoing.clear();
				if (retries > 0) {
					try {
						// retry but we need to sync the stream first
						int l = outgoing.data[LENGTH_INDEX];
						log.info("sendWithRetries() retrying message: "
								+ HexStringX.printHex(outgoing.data, 0, l + 5));
			
						sendAsynch(getSynchMessage());
						consumeAll();
						isRetry = true;
					} catch (Exception e2) {
						throw eee;
					}
				}
				me = eee;
			} catch (IndexOutOfBoundsException eee) {
				// Out-of-range indexing is logged with the request and the expected length and
				// rethrown at once, without a retry.
				ingoing.clear();
				int l = outgoing.data[LENGTH_INDEX];
				log.error("Unhandled IndexOutOfBoundsException caught. Sending message: "
						+ HexStringX.printHex(outgoing.data, 0, l + 5)
						+ " Expected response length: " + length);
				throw eee;
			}
		}
		// IOException wins: if any attempt failed at the transport level, that exception is thrown
		// even when a later attempt failed with a status error.
		if (e != null) {
			throw e;
		} else {
			throw me;
		}
	}

	/**
	 * Writes the request, then reads a reply of l data bytes plus 7 within a 400 ms window. Once
	 * two bytes are in, the reply's own length byte overrides the expected size and the buffer
	 * grows if needed: expecting 2 data bytes (9 total) but seeing length 4 switches to 11. A
	 * complete reply is CRC-checked when enabled and must carry status 0 in bytes 3..4, otherwise
	 * IOException.
	 */
	private ByteArray send(ByteArray m, int l) throws IOException {
		sendAsynch(m);
		// expected server response
		l = l + 7; // header, length, opcode, 2 status bytes and 2 CRC bytes
		byte[] bb = new byte[l];

		int totalRead = 0;
		int offsetRead = 0;
		long ts = System.nanoTime();
		long timeout = 400;
		try {
			// Sets the per-read timeout to 400 ms on every call, since consumeAll leaves a 50 ms
			// timeout behind.
			msp430Serial.enableReceiveTimeout((int) timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long ts2;
		do {
			int read = msp430In.read(bb, offsetRead, (l - totalRead));
			if (verbose) {
				log.info(".receiveBytes[0," + (l) + "] read " + read + " of "
						+ (l - totalRead));
				log.info(".receiveBytes[0," + (l) + "] read: "
						+ HexStringX.printHex(bb, offsetRead, read, true));
			}
			totalRead += read;
			offsetRead += read;

			if (totalRead >= 2) {
				int realLength = bb[LENGTH_INDEX] + 7;
				if (realLength != l) {
					log.warn("Expected message length was: " + l + " but "
							+ realLength + " will be received.");
					l = realLength;
					if (realLength > bb.length) {
						bb = Arrays.copyOf(bb, realLength);
					}
				}
			}

			// Elapsed time is checked after each read returns, and the loop ends with "Timeout"
			// once more than 400 ms have passed.
			ts2 = System.nanoTime();

			if (totalRead >= l) {
				if (verbose) {
					log.info("Received[" + totalRead + "]: "
							+ HexStringX.printHex(bb, 0, totalRead));
				}
				ByteArray ba = new ByteArray(bb, l);
				if (checkCRC) {
					if (!verifyCRC(ba)) {
						String msg = "Invalid CRC in response to command: "
								+ HexStringX.printHex(m.data, 0,
										m.data[LENGTH_INDEX] + 8);
						throw new IOException(msg);
					}
				}
				int status = ba.getu16at(3);
				if (status != 0) {
					String msg = "Invalid status["
							+ HexStringX.printFullHex(status)
							+ "] in response to command: "
							+ HexStringX.printHex(m.data, 0,
									m.data[LENGTH_INDEX] + 5);
					throw new IOException(msg);
				}
				return ba;
			}
		} while (((ts2 - ts) / 1000000l) <= timeout);
		throw new IOException("Timeout");
	}

	/**
	 * Drains pending input with a 50 ms read timeout, reading 256-byte chunks until a read returns
	 * fewer bytes, and logs the count. The timeout stays at 50 ms afterwards, which is why both
	 * send methods set theirs before reading.
	 */
	protected void consumeAll() throws UnsupportedCommOperationException,
			IOException {
		// discard any pending input
		msp430Serial.enableReceiveTimeout(50);
		byte[] bb = new byte[256];
		int total = 0;
		int read = 0;
		while ((read = msp430In.read(bb, 0, bb.length)) == bb.length) {
			total += read;
		}
		if (read >= 0) {
			total += read;
		}
		if (total > 0) {
			log.info("discarded: " + total + " bytes");
		}
	}

	/**
	 * Checks the first three reply bytes: the 0xFF header, a length byte from 0 to 50, and the
	 * request's opcode echoed back. Bytes compare as signed values, so a length byte above 127
	 * reads as negative and is rejected, while an opcode such as 0xF7 matches as -9 on both sides.
	 */
	private void verifyHeader(ByteArray command, byte[] bb)
			throws MCUException {
		byte expectedOpCode = command.data[2];
		int length = bb[LENGTH_INDEX];
		int opCode = bb[2];
		int l = command.data[LENGTH_INDEX] + 5;
		if (bb[0] != HEADER) {
			log.warn("send() HEADER error. Request: "
					+ HexStringX.printHex(command.data, 0, l + 5)
					+ " received: " + HexStringX.printHex(bb, 0, bb.length));
			throw new MCUException(8,
					"Expected -1 but received: " + bb[0]);
		}
		if (length < 0 || length > MSG_MAX_RESPONSE_LENGTH) {
			log.warn("send() MSG_MAX_RESPONSE_LENGTH error. Request: "
					+ HexStringX.printHex(command.data, 0, l + 5)
					+ " received: " + HexStringX.printHex(bb, 0, bb.length));
			throw new MCUException(9);
		}
		if (opCode != expectedOpCode) {
			log.warn("send() OP_CODE error. Request: "
					+ HexStringX.printHex(command.data, 0, l + 5)
					+ " received: " + HexStringX.printHex(bb, 0, bb.length));
			throw new MCUException(10);
		}
	}

	/**
	 * Read timeout and overall reply window, in milliseconds, for the four-argument send;
	 * package-private, so other classes in the package can change it.
	 */
	int timeout = 400;

	/**
	 * Reads the reply straight into ingoing.data. The header is checked as soon as three bytes are
	 * in, and again after every later read, and the reply's length byte then sets the expected
	 * total. A nonzero status becomes an MCUException carrying that status, so sendWithRetries can
	 * treat it apart from timeouts and CRC errors.
	 */
	private void send(ByteArray outgoing, ByteArray ingoing, int l,
			boolean doDebug) throws IOException, MCUException {
		sendAsynch(outgoing);
		// expected server response
		l = l + 7; // header, length, opcode, 2 status bytes and 2 CRC bytes

		int minVerifyLength = 3;// HEADER, LENGTH AND OP CODE

		int totalRead = 0;
		int offsetRead = 0;
		// Times are kept in milliseconds here, so the loop compares them directly with timeout.
		long ts = System.nanoTime() / 1000000l;

		try {
			msp430Serial.enableReceiveTimeout(timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long ts2;
		do {
			int read = msp430In.read(ingoing.data, offsetRead, (l - totalRead));

			if (doDebug || verbose) {
				log.info("send().receiveBytes[0," + (l) + "] read " + read
						+ " of " + (l - totalRead));
				log.info("send().receiveBytes[0," + (l) + "] read: "
						+ HexStringX.printHex(ingoing.data, offsetRead, read,
								true));
			}
			if (doDebug || debugTransport) {
				log.info("send() Received: "
						+ HexStringX.printHex(ingoing.data, offsetRead, read)
						+ " (total read: " + (totalRead + read) + ")");
			}
			totalRead += read;
			offsetRead += read;

			if (totalRead >= minVerifyLength) {
				verifyHeader(outgoing, ingoing.data);

				// check incoming message
				int realLength = ingoing.data[LENGTH_INDEX] + 7;
				if (realLength != l) {
					int ll = outgoing.data[LENGTH_INDEX] + 5;
					log.warn("send() Expected message length was: " + l
							+ " but " + realLength + " will be received.");
					log.warn("send() Sent message: "
							+ HexStringX.printHex(outgoing.data, 0, ll)
							+ " received: "
							+ HexStringX.printHex(ingoing.data, 0, totalRead));
					l = realLength;
				}
			}

			ts2 = System.nanoTime() / 1000000l;

			if (totalRead >= l) {

				if (checkCRC) {
					if (!verifyCRC(ingoing)) {
						String msg = "Invalid CRC in response to command: "
								+ HexStringX.printHex(outgoing.data, 0,
										outgoing.data[LENGTH_INDEX] + 8);
						throw new IOException(msg);
					}
				}
				int status = ingoing.getu16at(3);
				if (status != 0) {
					String msg = "Invalid status["
							+ HexStringX.printHex(ingoing.data, 0, 5)
							+ "] in response to command: "
							+ HexStringX.printHex(outgoing.data, 0,
									outgoing.data[LENGTH_INDEX] + 5);
					throw new MCUException(status, msg);
				}

				if (doDebug || verbose) {
					log.info("send() Received[" + totalRead + "]: "
							+ HexStringX.printHex(ingoing.data, 0, totalRead));
				}
				return;
			}
		} while (((ts2 - ts)) <= timeout);
		throw new IOException("Timeout");
	}

	/**
	 * Two output lines and no inputs; the input, pin-name and PWM calls throw RuntimeException,
	 * and getHandlers returns an empty map.
	 */
	@Override
	public int getGPONumber() {
		return 2;
	}

	@Override
	public boolean getGPI(int line) throws Exception {
		throw new RuntimeException("NO_GPI_AVAILABLE");
	}

	public String getGPIOPinName(int number, boolean isOut) {
		throw new RuntimeException("NOT_AVAILABLE");
	}

	@Override
	public int getGPIOPinNumber(String name, boolean isOut) {
		throw new RuntimeException("NOT_AVAILABLE");
	}

	@Override
	public int getGPINumber() {
		return 0;
	}

	/**
	 * Requests one channel with a one-byte payload and expects two data bytes; the raw 12-bit
	 * value at index 5 is divided by 4096, so a raw 4095 gives about 0.9998.
	 */
	@Override
	public float getADvalue(int line) throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("getADvalue[" + line + "]");
		}
		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(1); // payload length
		m.setu8(MSG_OPCODE_GET_AD);// command
		m.setu8(line);
		addCRC(m);
		ByteArray r = sendWithRetries(m, 2, retries);
		return (float) (((float) r.getu16at(5)) / Math.pow(2,
				MSP430_AD_BITS));
	}

	/**
	 * Asks for 16 data bytes, but the channel count comes from the reply's length byte: each
	 * channel takes two bytes from index 5 on, keyed from 1. A length of 16 yields keys 1..8, a
	 * length of 6 yields keys 1..3.
	 */
	@Override
	public Map<Integer, Float> getAllADvalue() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("getAllADvalue");
		}
		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(0); // payload length
		m.setu8(MSG_OPCODE_GETALL_AD);// command
		addCRC(m);
		ByteArray r = sendWithRetries(m, 16, retries);
		int sensorNo = r.getu8at(1) / 2;
		Map<Integer, Float> map = new HashMap<>();
		for (int i = 1; i <= sensorNo; i++) {
			map.put(i, (float) (((float) r.getu16at(5 + (i - 1) * 2)) / (Math
					.pow(2, MSP430_AD_BITS))));
		}
		return map;
	}

	/**
	 * Request frame built on first use and a reply buffer, both reused by loadAllADvalue on every
	 * poll; the reply buffer is cleared after each failed attempt.
	 */
	private ByteArray adOutgoing = null;
	private ByteArray adIngoing = new ByteArray();

	/**
	 * Same exchange as getAllADvalue, but fills the caller's map in place; entries for keys beyond
	 * the reported channel count keep their old values.
	 */
	@Override
	public void loadAllADvalue(Map<Integer, Float> map) throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("getAllADvalue");
		}
		// the request is built once and reused
		if (adOutgoing == null) {
			adOutgoing = new ByteArray();
			adOutgoing.setu8(HEADER);
			adOutgoing.setu8(0); // payload length
			adOutgoing.setu8(MSG_OPCODE_GETALL_AD);// command
			addCRC(adOutgoing);
		}
		sendWithRetries(adOutgoing, adIngoing, 16, retries);

		int sensorNo = adIngoing.getu8at(1) / 2;
		for (int i = 1; i <= sensorNo; i++) {
			map.put(i, (float) ((float) (adIngoing.getu16at(5 + (i - 1) * 2)) / (Math
					.pow(2, MSP430_AD_BITS))));
		}
	}

	@Override
	public ScheduledFuture<?> startPWM(int line, PWMOptions options)
			throws Exception {
		throw new RuntimeException("NO_PWM_AVAILABLE");
	}

	@Override
	public void stopPWM(int line) throws Exception {
		throw new RuntimeException("NO_PWM_AVAILABLE");
	}

	@Override
	public void potientiometer(GPIOManagement.Potentiometer p, int number, int position)
			throws Exception {
		throw new RuntimeException("NO_PWM_AVAILABLE");
	}

	@Override
	public Map<String, IOHandler> getHandlers(Class clazz) {
		return Collections.EMPTY_MAP;
	}

	public String getID() {

		return getClass().getName();
	}

	/**
	 * Loads the native rxtxSerial library, finds the port by exact name, refuses one already owned
	 * and opens it with a 1000 ms open timeout. It then sets the configured baud rate with 8 data
	 * bits, 1 stop bit and no parity, turns the receive threshold off and sets the receive timeout
	 * to 0; if this setup fails, the port is closed before the exception is rethrown.
	 */
	private void initSerialPort(String port) throws PortInUseException,
			UnsupportedCommOperationException, NoSuchPortException, IOException {
		if (serialPortInited) {
			return;
		}
		OSUtil.getLibraryPathX("rxtxSerial", "rxtxSerial", false);
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier
				.getPortIdentifiers();
		CommPortIdentifier portIdentifier = null;
		while (ports.hasMoreElements()) {
			CommPortIdentifier cpi = ports.nextElement();
			if (cpi.getName().equals(port)) {
				portIdentifier = cpi;
				break;
			}
		}
		if (portIdentifier == null) {
			LogUtil.logWithFrequency(getClass().getName() + "PORTNOTFOUND_"
					+ port, 200, log, "Port " + port + " cannot be found.",
					4);
			throw new NoSuchPortException();
		}

		if (portIdentifier.isCurrentlyOwned()) {
			LogUtil.logWithFrequency(getClass().getName() + "PORTUSED_" + port,
					200, log, "Port " + port
							+ " is currently in use by the OS.", 4);
			throw new PortInUseException();
		}

		CommPort commPort = portIdentifier.open(getClass().getName(), 1000);
		if (commPort instanceof SerialPort) {

			msp430Serial = (SerialPort) commPort;
			try {
				msp430Serial.setSerialPortParams(baudrate, SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

				msp430Serial.disableReceiveThreshold();
				msp430Serial.enableReceiveTimeout(0);
			} catch (UnsupportedCommOperationException | RuntimeException e) {
				commPort.close();
				msp430Serial = null;
				throw e;
			}
			if (debug) {
				log.info("Connected to port: " + port);
			}
			serialPortInited = true;
		} else {
			String msg = "Port " + port + " is of a wrong type: "
					+ commPort.getClass().getName();
			commPort.close();
			throw new UnsupportedCommOperationException(msg);
		}
	}

	/**
	 * Sixteen entries indexed by the top four bits of the running CRC; calcCrc consumes each
	 * message byte one nibble at a time.
	 */
	private static int[] crcTable = new int[] { 0x0, 0x1021, 0x2042, 0x3063,
			0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b,
			0xc18c, 0xd1ad, 0xe1ce, 0xf1ef, };

	/**
	 * Calculates the crc of a message (msp430 proprietary way)
	 * <p>
	 * 
	 * @param message
	 *            array to check
	 * @param offset
	 *            starting location of the first message byte
	 * @param length
	 *            number of bytes in message to be checked
	 * @return crc
	 */

	private static short calcCrc(byte[] message, int offset, int length) {
		// Starts at 0xFFFF. Each byte is taken high nibble first, then low: the CRC shifts left
		// four bits, takes the nibble into its low bits and is XORed with the table entry picked
		// by the top nibble it had before the shift, and the mask keeps 16 bits.
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			// Masking the shifted byte with 0x0f drops the sign extension of negative bytes such
			// as 0xFF.
			crc = ((crc << 4)
					| ((message[i] >> 4) & 0x0f))
					^ crcTable[crc >> 12];
			crc = crc & 0xFFFF;
			crc = ((crc << 4)
					| ((message[i] >> 0) & 0x0f))
					^ crcTable[crc >> 12];
			crc = crc & 0xFFFF;
		}
		// Returned as a short; addCRC and verifyCRC mask each byte out, so sign extension on
		// widening does not change the result.
		return (short) crc;
	}

	public BatteryType getBatteryType() {
		return batteryType;
	}

	public SupplyType getSupplyType() {
		return supplyType;
	}

	/**
	 * Reads channel 1 as a fraction of full scale and multiplies it by a fixed factor; a reading
	 * of 0.5 gives about 10.82.
	 */
	public float getVoltage() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		float f = getADvalue(1);
		f = (float) (21.64893617021277 * f);
		return f;
	}

	/**
	 * Writes the seconds to parameter 1; setWorkTime and setRetries write parameters 2 and 3 the
	 * same way.
	 */
	public void scheduleRestart(int seconds) throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("scheduleRestart[" + seconds + "]");
		}
		setParameter(1, seconds);
	}

	public void setWorkTime(int seconds) throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("setWorkTime[" + seconds + "]");
		}
		setParameter(2, seconds);
	}

	public void setRetries(int retries) throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("setRetries[" + retries + "]");
		}
		setParameter(3, retries);
	}

	/**
	 * Reads the device's parameter 3, not the local retries field used for resending.
	 */
	public int getRetries() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("getRetries()");
		}

		return getParameter(3);
	}

	/**
	 * <b>MSG_OPCODE_PARAM_SET</b>
	 * <p>
	 * 
	 * Request: MSG_HEADER, MSG_OPCODE_PARAM_SET, paramid, param value
	 * <p>
	 * 
	 * 
	 * @param paramId
	 *            , the parm id
	 * @param seconds
	 *            , the value must be uint32.
	 */
	public void setParameter(int paramId, int seconds) throws IOException {
		// Payload is the id byte plus a 32-bit value, five bytes in all, and the device answers
		// with no data bytes, so a 7-byte reply is expected. This does not call initReal, so the
		// port must already be open.
		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(5); // payload length
		m.setu8(MSG_OPCODE_PARAM_SET);// command
		// id
		m.setu8(paramId);
		// value
		m.setu32(seconds);
		addCRC(m);
		sendWithRetries(m, 0, retries);
	}

	/**
	 * <b>MSG_OPCODE_GET_PARAM</b>, 0xF3
	 * <p>
	 * response: MSG_HEADER, MSG_OPCODE_PARAM_GET, status 2bytes (reverse), ||
	 * paramid, param 4 bytes
	 * 
	 * @param paramId
	 *            the id of the parameter to be returned
	 * @return the 32 bit signed value of the param.
	 * @throws IOException
	 */
	public int getParameter(int paramId) throws IOException {
		// Expects five data bytes: the echoed id at index 5 and the 32-bit value at 6..9. A
		// mismatched id throws IOException; the unsigned value is narrowed to int, so values above
		// Integer.MAX_VALUE come back negative.
		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(1); // payload length
		m.setu8(MSG_OPCODE_PARAM_GET);// command
		m.setu8(paramId);
		addCRC(m);
		ByteArray r = sendWithRetries(m, 5, retries);
		int id = r.data[5] & 0xff;
		if (paramId != id) {
			throw new IOException("Returned param id[" + id
					+ "] does not match requested param id: " + paramId);
		}
		return (int) r.getu32at(6);
	}

	/**
	 * RF shutdown, global shutdown and global restart are each a zero-payload 5-byte frame sent
	 * without waiting for a reply.
	 */
	public void disconnectRF() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("disconnectRF()");
		}

		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(0); // payload length
		m.setu8(MSG_OPCODE_RF_SHUTDOWN);// command
		addCRC(m);
		sendAsynch(m);
	}

	public void goToDeepSleep() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("goToDeepSleep()");
		}

		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(0); // payload length
		m.setu8(MSG_OPCODE_GLOBAL_SHUTDOWN);// command
		addCRC(m);
		sendAsynch(m);
	}

	/**
	 * Asks the device to decrement its retry counter and returns the 32-bit value from the four
	 * data bytes at index 5.
	 */
	public int consumeRetry() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("consumeRetry()");
		}

		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(0); // payload length
		m.setu8(MSG_OPCODE_DECREASE_RETRIES);// command
		addCRC(m);
		ByteArray r = sendWithRetries(m, 4, retries);
		return (int) r.getu32at(5);
	}

	public MCU getMCU() {
		return mcu;
	}

	@Override
	public void setMCU(MCU mcu) {
		this.mcu = mcu;
	}

	public void restart() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		if (debug) {
			log.info("restart()");
		}

		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(0); // payload length
		m.setu8(MSG_OPCODE_GLOBAL_RESTART);// command
		addCRC(m);
		sendAsynch(m);
	}

	/**
	 * Waits for a reply with no data bytes but skips initReal, so it depends on an earlier
	 * successful init.
	 */
	public void reset() throws Exception {
		ByteArray m = new ByteArray();
		m.setu8(HEADER);
		m.setu8(0); // payload length
		m.setu8(MSG_OPCODE_RESET);// command
		addCRC(m);
		sendWithRetries(m, 0, retries);
	}

	/**
	 * Returns the firmware info cached by the handshake; it is not read again from the device.
	 */
	public GenericVersion getVersion() throws Exception {
		if (!initReal(true)) {
			throw new Exception("Unable to init ACPI");
		}
		return fi;
	}

	@Override
	public boolean isGPIOLine(int line, boolean out) {
		return false;
	}

	/**
	 * Prints a long and its int cast, showing the narrowing that getParameter applies to 32-bit
	 * values.
	 */
	public static void main(String[] args) {
		try {
			long l = 4278190079L;
			System.out.println("l: " + l);
			System.out.println("i: " + (int) l);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disableGPIO(int number, boolean out, boolean disable) {
		// nothing.
	}

	/**
	 * These results come from AssertUtil.notImplemented, cast to each method's return type.
	 */
	@Override
	public int getGPIState() throws Exception {
		return (Integer) AssertUtil.notImplemented();
	}

	public CyclicArrayLong getGPIHistory() {
		return (CyclicArrayLong) AssertUtil.notImplemented();
	}

	public long getGPIHistoryStart() {
		return (Long) AssertUtil.notImplemented();
	}

}
