/*
 * Sends text through the EMCU to a USB host as HID input, with keyboard modifiers held in device
 * parameter 3. initReal soft-resets the EMCU through GPO 16 until one reset succeeds, then defers
 * to the inherited initReal. isUSBConnected caches the host state. checkConnection callers and
 * each send attempt refresh that cache, and they post an info message. The public send keeps the
 * modifier parameter across a whole batch and restores it afterwards.
 */
package com.welmevio.externmcu.impl;

import com.welmevio.product.adpy.ADPYConnector;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.hid.Sendable;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteArray;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.List;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;

public class ADRD_150_04_EMCU extends Series150_EMCU implements ADPYConnector {


	protected static final short MSG_OPCODE_USB_SEND = 0xd0;

	protected static final short MSG_OPCODE_CHECK_USB = 0xd1;

	/**
	 * Error code an MCUException carries when no USB host is attached; it is treated as
	 * "disconnected" rather than as a failure.
	 */
	protected static final int CODE_USB_DISCONNECTED = 0xaa09;

	/**
	 * USB states reported in byte 5 of the check reply; only ST_ENUM_ACTIVE counts as connected.
	 */
	protected static final byte ST_USB_DISCONNECTED = ((byte)0x80);
	protected static final byte ST_USB_CONNECTED_NO_ENUM = ((byte)0x81);
	protected static final byte ST_ENUM_IN_PROGRESS =((byte) 0x82);
	protected static final byte ST_ENUM_ACTIVE = ((byte)0x83);
	protected static final byte ST_ENUM_SUSPENDED = ((byte)0x84);
	protected static final byte ST_ERROR = ((byte)0x86);
	protected static final byte ST_NOENUM_SUSPENDED = ((byte)0x87);

	private float msp430_ad_ref_voltage;

	/**
	 * Stays true until a full reset pulse completes, so each initReal retries the reset until one
	 * succeeds.
	 */
	private boolean doReset = true;
	private boolean isUSBConnected = false;

	/**
	 * Modifier value read before a batch, and the value currently set on the device. The cache
	 * lets units with the same modifiers skip a parameter write.
	 */
	int oldModValue;
	int currentModValue;

	@Override
	public void onInit() {
		super.onInit();
		final ConfigurationHelper ch = getConfigurationHelper();
		// msp430_ad_bits is inherited; the defaults are 10 bits and 2.5 V.
		msp430_ad_bits = (byte)ch.getInt("msp430_ad_bits", 10);
		msp430_ad_ref_voltage = (float)ch.getDouble("msp430_ad_ref_voltage", 2.5);
	}

	@Override
	protected synchronized void initReal(boolean force) throws IOException {

		if (doReset) {
			softReset();
		}

		super.initReal(force);

	}

	@Override
	protected int getADCommandLength() {
		return 14;
	}

	@Override
	protected float getADRefVoltage() {

		return msp430_ad_ref_voltage;
	}

	@Override
	protected void softReset() {

		// Without a device or MCU nothing is pulsed, and doReset stays true.
		if (device == null || device.getMCU() == null) return;

		log.info("Doing a soft reset of the EMCU...");

		try {
			// pulse the EMCU reset line
			device.getMCU().getGPIOManagement().setGPO(16, false);
			Thread.sleep(10);
			device.getMCU().getGPIOManagement().setGPO(16, true);
			Thread.sleep(10);
			device.getMCU().getGPIOManagement().setGPO(16, false);

			// Cleared only after the whole low-high-low pulse, so a pulse interrupted by an
			// exception is repeated on the next initReal.
			doReset = false;

		} catch (Exception e) {
			log.error("Unable to hard reset the FW", e);
		}
	}


	@Override
	public void initConnector() throws IOException {
		initEMCU();

		try {
			// Exceptions from the check are logged and leave the cached state unchanged.
			if (checkConnection()) {
				systemNotify(true);
				isUSBConnected = true;
			} else {
				systemNotify(false);
				isUSBConnected = false;
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private void systemNotify(boolean connected) {

		final String s;

		if (connected) {
			s = "USB HID host is connected";
		} else {
			s = "USB HID host is disconnected";
		}

		log.info(s);

		AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.
				createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, s, null) , true, 30000);
	}

	protected synchronized boolean checkConnection () throws IOException, MCUException {

		initReal(true);

		if (sendAlwaysSynch) sendAsynch(getSynchMessage(), true);

		final ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(0);
		m.setu8(MSG_OPCODE_CHECK_USB);
		addCRC(m);

        ByteArray r = null;
        
		try {
			r = sendWithRetries(m, 1, 1);
			// Any state other than ST_ENUM_ACTIVE, such as enumeration in progress or suspended,
			// returns false.
			if (((byte)r.getu8at(5)) !=  ST_ENUM_ACTIVE) {
				return false;
			} else {
				return true;
			}
		} catch (MCUException e) {

			final int status = e.getCodeError();

			// Only the disconnected code maps to false; any other MCU error reaches the caller.
			if (status !=  CODE_USB_DISCONNECTED) {
				throw e;
			}

			return false;
		}
	}

	public boolean isConnected(boolean force) throws IOException {

		final boolean b;

		// A forced check queries the device and posts a message even when the state has not
		// changed. Otherwise the cached flag is returned with no I/O.
		if (force) {
			try {
				b = checkConnection();
				if (b) {
					systemNotify(true);
					isUSBConnected = true;
				} else {
					systemNotify(false);
					isUSBConnected = false;
				}

			} catch (MCUException e) {
				throw new IOException(e);
			}
		} else {
			b = isUSBConnected;
		}

		return b;
	}

	/**
	 * Example: units "A" and "B" with separators {10, 13} send "A" alone, then "B" followed by 10
	 * and 13. Every unit is sent even after an earlier one fails, and the result is true only if
	 * all succeed. An empty batch returns true.
	 */
	public synchronized boolean send(Sendable s, byte[] separators) throws IOException {

		boolean resetModValue = false;
		boolean success = true;

		try {

			// If this read throws, resetModValue stays false and the finally block restores
			// nothing.
			oldModValue =  getParameter(3);
			currentModValue = oldModValue;
			resetModValue = true;

			final int n = s.getUnits().size();
			for (int i = 0; i < n; i++) {

				log.info("Send batch: " + s.getUnits().get(i).getText());

				if (i == (n-1)) {
					success &= send(s.getUnits().get(i).getText(), s.getUnits().get(i).getModifiers(), separators);
				} else {
					success &= send(s.getUnits().get(i).getText(), s.getUnits().get(i).getModifiers(), null);
				}
			}

			return success;

		} catch(MCUException e) {
			// An MCU error stops the batch, so the batch is reported as not fully sent.
			log.error("Error recovering old modifiers.", e);
			return false;
		} finally {
			// Runs after success, MCUException and IOException alike, putting back the modifiers
			// the device had before the batch.
			if (resetModValue) {
				try {
					setParameter(3, oldModValue);
				} catch (MCUException e) {
					log.error("Error re-setting old modifiers.", e);
				}
			}
		} 
	}

	private synchronized boolean send(String s, List<Sendable.Modifiers> mods, byte[] separators) throws IOException, MCUException {

		// Null or empty text fails before any device traffic, and the modifiers stay as they were.
		if (ObjectHelper.isVoid(s)) return false;

		initReal(true);

		if (sendAlwaysSynch) sendAsynch(getSynchMessage(), true);

		// With no modifiers the parameter is forced to 0. Either way it is written only when it
		// differs from currentModValue.
		if (mods != null) {
			final int newModValue = Sendable.fromList(mods);
			if (currentModValue != newModValue) {
				setParameter(3, newModValue);
				currentModValue = newModValue;
			}
		} else {
			if (currentModValue != 0) {
				setParameter(3, 0);
				currentModValue = 0;
			}
		}

		// getBytes uses the platform default charset, so non-ASCII text may encode to more bytes
		// than it has characters.
		final byte[] bb = s.getBytes();

		final byte[] total = new byte[bb.length  + (separators != null ? separators.length : 0)];
		System.arraycopy(bb, 0, total, 0, bb.length);

		if (separators != null && separators.length > 0) {
			System.arraycopy(separators, 0, total, bb.length, separators.length);
		}

		// The payload length goes into one u8 field, so more than 255 bytes cannot be framed.
		// Example: "34523456873525" with {10, 13} is 14 + 2 = 16 bytes, which fits.
		if (total.length > 0xFF) {
			log.error("Payload too long for a single frame: " + total.length + " bytes");
			return false;
		}

		final ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(total.length);
		m.setu8(MSG_OPCODE_USB_SEND);

		// Where the payload starts depends on which header form addHeader wrote.
		int offset = useExtendedHeader ? 6 : 3;

		m.setBytes(offset, total, 0, total.length);

		// Moves the write index past the payload so the CRC is appended after it.
		m.writeIndex += total.length;

		addCRC(m);

        ByteArray r = null;
        
		try {
			r = sendWithRetries(m, 0, 1);

			// A successful send shows a host is attached, so a cached disconnected state is
			// corrected and announced.
			if (!isUSBConnected) {
				systemNotify(true);
				isUSBConnected = true;
			}

			return true;

		} catch (MCUException e) {

			final int status = e.getCodeError();

			// Any other MCU error soft-resets the EMCU and calls consumeAll before the method
			// returns false. A failure inside consumeAll becomes an IOException.
			if (status !=  CODE_USB_DISCONNECTED) {
				log.info("sendUSB() MCU error["+e.getMessage()+"] status: " + status);

				softReset();

				try {
					consumeAll();
				} catch (UnsupportedCommOperationException e1) {
					throw new IOException(e1);
				}

			} else {
				// Announced only on the change from connected to disconnected.
				if (isUSBConnected) {
					systemNotify(false);
					isUSBConnected = false;
				}
			}
		} catch (Exception e) {
			// Any other failure gets the same soft reset and consumeAll as a non-disconnect MCU
			// error.
			log.error("", e);

			softReset();

			try {
				consumeAll();
			} catch (UnsupportedCommOperationException e1) {
				throw new IOException(e1);
			}
		}

		return false;
	}


	/**
	 * Manual test loop. Its arguments are the delay in milliseconds (default 1000) and whether to
	 * debug the transport (default true). It repeatedly reads all AD values and sends a fixed
	 * digit string ended by LF and CR, until an exception stops it.
	 */
	public static void main(String[] args) {

		try {
			int delay = 1000;
			boolean debugTransport = true;

			if (args.length >= 1)
				delay = Integer.parseInt(args[0]);

			if (args.length >= 2)
				debugTransport = Boolean.parseBoolean(args[1]);

			final ADRD_150_04_EMCU emcu = (ADRD_150_04_EMCU) ClassFactoryManager.getGlobal()
					.getInstance("ADRD_150_04_EMCU");

			emcu.debugTransport = debugTransport;

			System.out.println(emcu);

			System.out.println("Delay: " + delay);

			while (true) {
				emcu.getAllADvalue();

				emcu.send("34523456873525", null, new byte[] { 10, 13 });

				Thread.sleep(delay);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
