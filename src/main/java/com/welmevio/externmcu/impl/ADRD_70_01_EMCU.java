/*
 * Drives an external MCU that relays text to a USB HID host, reads its analog channels, and
 * exposes a hardware watchdog held in MCU parameters 4 to 7. The public send walks a Sendable's
 * units, switching parameter 3 to each unit's modifiers and restoring the original value at the
 * end, while alive sends an empty text frame. getAllADvalue scales raw counts by the configured
 * reference voltage and bit count, and resets the MCU on any failure. initReal logs the watchdog
 * settings when the base is not yet inited, and each write to the cached isUSBConnected flag is
 * paired with a status message.
 */
package com.welmevio.externmcu.impl;

import com.welmevio.product.adpy.ADPYConnector;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.hid.Sendable;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.Watchdog;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteArray;

import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class ADRD_70_01_EMCU extends Series150_EMCU implements ADPYConnector, Watchdog {
	
	/**
	 * Hides the inherited log, so this class's messages go to its own logger.
	 */
	protected static ClassLog log = ClassLogFactory.getLog("[EMCU_ADRD70]");

	protected static final short MSG_OPCODE_USB_SEND = 0xD0;
	protected static final short MSG_OPCODE_CHECK_USB = 0xD1;

	protected static final int CODE_USB_DISCONNECTED = 0xAA09;

	protected static final short PARAM_ENABLE_HW_WATCHDOG = 4;
	protected static final short PARAM_HW_WATCHDOG_PERIOD = 5;
	protected static final short PARAM_HW_WATCHDOG_RESET_AFTER_RESET = 6;
	protected static final short PARAM_HW_WATCHDOG_REBOOT_TIME = 7;

	protected static final byte ST_USB_DISCONNECTED = (byte)0x80;
	protected static final byte ST_USB_CONNECTED_NO_ENUM = (byte)0x81;
	protected static final byte ST_ENUM_IN_PROGRESS = (byte)0x82;
	/**
	 * checkConnection treats only ST_ENUM_ACTIVE as connected; all other status bytes read as
	 * disconnected.
	 */
	protected static final byte ST_ENUM_ACTIVE = (byte)0x83;
	protected static final byte ST_ENUM_SUSPENDED = (byte)0x84;

	protected static final byte ST_ERROR = (byte)0x86;
	protected static final byte ST_NOENUM_SUSPENDED = (byte)0x87;

	private float msp430_ad_ref_voltage;
	/**
	 * Cleared only by a successful softReset, so a skipped or failed reset is retried on the next
	 * initReal.
	 */
	private boolean doReset;
	private boolean isUSBConnected = false;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		msp430_ad_bits = (byte)ch.getInt("msp430_ad_bits", 10);
		msp430_ad_ref_voltage = (float)ch.getDouble("msp430_ad_ref_voltage", 2.5);
		doReset = ch.getBoolean("doReset", false);
	}

	@Override
	protected synchronized void initReal(boolean force) throws IOException {
		if (doReset) {
			softReset();
		}
		// Read before super.initReal so the watchdog settings are logged only on a call that finds
		// the base not yet inited.
		boolean checkhr = !this.inited;
		super.initReal(force);
		if (checkhr) {
			try {
				boolean hardresetEnabled = (getParameter(PARAM_ENABLE_HW_WATCHDOG) > 0);
				boolean hardresetResetAfterReboot = (getParameter(PARAM_HW_WATCHDOG_RESET_AFTER_RESET) > 0);
				// Divided by 1000 for the log, so a stored 30000 prints as 30 s; integer division
				// makes 1500 print as 1.
				int hardresetPeriodSecs = getParameter(PARAM_HW_WATCHDOG_PERIOD)/1000;
				log.info("Hard Reset enabled? " + hardresetEnabled + " (period " + hardresetPeriodSecs + " s. " +
						"Disabled after reboot? " + hardresetResetAfterReboot + ")");
			} catch(MCUException e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	protected void softReset() {
		if (device != null && device.getMCU() != null) {

			try {
				// Pulses GPO 13 low, high, low with 10 ms between edges; errors are logged and
				// swallowed, and with no device or MCU nothing happens.
				device.getMCU().getGPIOManagement().setGPO(13, false);
				Thread.sleep(10);
				device.getMCU().getGPIOManagement().setGPO(13, true);
				Thread.sleep(10);
				device.getMCU().getGPIOManagement().setGPO(13, false);

				this.doReset = false;
				log.info("EMCU has been successfully reset.");
			} catch(Exception e) {
				log.error("Unable to hard reset the FW", e);
			}
		}
	}

	@Override
	public void initConnector() throws IOException {
		this.initEMCU();
		try {
			if(checkConnection()) {
				systemNotify(true);
				isUSBConnected = true;
			} else {
				systemNotify(false);
				isUSBConnected = false;
			}
		} catch(Exception e) {
			log.error("", e);
		}
	}

	private void systemNotify(boolean connected) {
		String msg;
		if (connected) {
			msg = "USB HID host is connected";
		} else {
			msg = "USB HID host is disconnected";
		}
		log.info(msg);
		AdvanNetUtil.getStatus().addMessage(
			AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, msg, null),
			true, 30000);
	}

	@Override
	public synchronized Map<Integer, Float> getAllADvalue() throws Exception {
		// Runs initialization and the optional synch message, then sends a GETALL_AD frame with an
		// empty payload using the inherited retries setting.
		this.initReal(true);
		if (debug) log.info("getAllADvalue()");
		if (sendAlwaysSynch) {
			sendAsynch(getSynchMessage(), true);
		}
		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(0);
		m.setu8(MSG_OPCODE_GETALL_AD);
		addCRC(m);

		Map<Integer, Float> map = new HashMap<Integer, Float>();

		try {
		    ByteArray r = sendWithRetries(m, getADCommandLength(), retries);
			// Byte 1 is the payload size in bytes, halved to get the channel count: 12 gives
			// channels 1 to 6, keyed from 1.
			int sensorNo = r.getu8at(1) / 2;

			// each sensor is a 16-bit raw reading following the 5-byte header
			for (int i = 1; i <= sensorNo; i++) {
				// Count times reference voltage over 2^bits: with 2.5 V and 10 bits, a raw 512
				// gives 512 * 2.5 / 1024 = 1.25.
				map.put(i, (float)((r.getu16at(5 + i*2 - 2) * msp430_ad_ref_voltage) / Math.pow(2, msp430_ad_bits)));
			}
		} catch (MCUException e) {
			// Unlike send, errors here are rethrown after the reset and input drain, so callers
			// see them and get no partial map.
			int status = e.getCodeError();
			log.info("getAllADvalue() MCU error[" + e.getMessage() + "] status: " + status);
			softReset();
			consumeAll();
			throw e;
		} catch (Exception e) {
			log.error("", e);
			softReset();
			consumeAll();
			throw e;
		}
		return map;
	}

	/**
	 * Forces initialization, sends a D1 frame with an empty payload and compares reply byte 5 with
	 * ST_ENUM_ACTIVE; the disconnected code maps to false, other MCU errors propagate.
	 */
	protected synchronized boolean checkConnection() throws IOException, MCUException {
		this.initReal(true);

		if (sendAlwaysSynch) {
			sendAsynch(getSynchMessage(), true);
		}

		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(0);
		m.setu8(MSG_OPCODE_CHECK_USB);
		addCRC(m);
		ByteArray r = null;
		try {
			r = sendWithRetries(m, 1, 1);
			byte status = (byte)r.getu8at(5);

			if (status == ST_ENUM_ACTIVE) {
				return true;
			} else {
				return false;
			}
		} catch (MCUException e) {
			int status = e.getCodeError();
			if (status != CODE_USB_DISCONNECTED) {
			 	throw e;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean isConnected(boolean force) throws IOException {
		boolean b;
		// A forced check hits the MCU and posts a status message even if nothing changed;
		// otherwise the cached flag is returned without I/O.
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
			} catch(MCUException e) {
				throw new IOException(e);
			}
		} else {
			b = isUSBConnected;
		}
		return b;
	}

	/**
	 * Parameter 3 as found before a batch and as the MCU holds it now; units whose modifiers match
	 * the current value skip the write.
	 */
	int oldModValue;
	int currentModValue;

	@Override
	public synchronized boolean send(Sendable s, byte[] separators) throws IOException {
		boolean success = true;
		boolean resetModValue = false;
		try {
			oldModValue = getParameter(3);
			currentModValue = oldModValue;
			resetModValue = true;
			int n = s.getUnits().size();

			for(int i=0; i<n; i++) {
				log.info("Send batch: " + s.getUnits().get(i).getText());
				// Separators follow only the last unit; a failing unit clears success but later
				// units are still sent, and an empty list sends nothing yet still restores
				// parameter 3.
				if (i==n-1) {
					success &= send(s.getUnits().get(i).getText(), s.getUnits().get(i).getModifiers(), separators);
				} else {
					success &= send(s.getUnits().get(i).getText(), s.getUnits().get(i).getModifiers(), null);
				}
			}
		} catch (MCUException e) {
			log.error("Error recovering old modifiers.", e);
			success = false;
		} finally {
			if (resetModValue) {
				try {
					setParameter(3, oldModValue);
				} catch(MCUException e) {
					log.error("Error re-setting old modifiers.", e);
				}
			}
		}
		return success;
	}

	private synchronized boolean send(String s, List<Sendable.Modifiers> mods, byte[] separators) throws IOException, MCUException {
		// Null or empty text returns false without any MCU traffic; null modifiers force parameter
		// 3 to 0.
		if (s != null && s.length() != 0) {
			this.initReal(true);

			if (sendAlwaysSynch) {
				sendAsynch(getSynchMessage(), true);
			}

			if (mods != null) {
				int newModValue = Sendable.fromList(mods);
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

			byte[] bb = s.getBytes();
			// For "34523456873525" with separators {10, 13} this is 14 + 2 = 16 bytes, written as
			// the length byte.
			byte[] total = new byte[bb.length+((separators!=null)?separators.length:0)];
			System.arraycopy(bb, 0, total, 0, bb.length);
			if (separators != null && separators.length>0) {
				System.arraycopy(separators, 0, total, bb.length, separators.length);
			}

			// The length goes in one byte, so 256 or more bytes are refused before a frame is
			// built.
			if (total.length > 0xFF) {
				log.error("Payload too long for a single frame: " + total.length + " bytes");
				return false;
			}
			ByteArray m = new ByteArray();
			addHeader(m);
			m.setu8(total.length);
			m.setu8(MSG_OPCODE_USB_SEND);
			// payload goes right after the header
			int offset = (useExtendedHeader)? 6 : 3;
			m.setBytes(offset, total, 0, total.length);
			m.writeIndex+= total.length;
			addCRC(m);

			ByteArray r = null;
			try {
				r = sendWithRetries(m, 0, 1);
				if (!isUSBConnected) {
					systemNotify(true);
					isUSBConnected = true;
				}
				return true;
			} catch (MCUException e) {
				int status = e.getCodeError();
				// Other MCU errors reset the MCU and drain input before returning false; a missing
				// host only updates the cached state.
				if (status != CODE_USB_DISCONNECTED) {
					log.info("sendUSB() MCU error[" + e.getMessage() + "] status: " + status);
					softReset();
					try {
						consumeAll();
					} catch (UnsupportedCommOperationException e1) {
						throw new IOException(e1);
					}
				} else {
					if (isUSBConnected) {
						systemNotify(false);
						isUSBConnected = false;
					}
				}
			} catch (Exception e) {
				log.error("", e);
				softReset();
				try {
					consumeAll();
				} catch (UnsupportedCommOperationException e1) {
					throw new IOException(e1);
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Manual test loop: optional arguments are the delay in ms (default 1000) and debugTransport;
	 * it reads AD values and sends a fixed string ending in LF and CR until an exception stops it.
	 */
	public static void main(String[] args) {
		try {
			int delay = 1000;
			boolean debugTransport= true;
			if (args.length>=1) {
				delay = Integer.parseInt(args[0]);
			}
			if (args.length>=2) {
				debugTransport =Boolean.parseBoolean(args[1]);
			}


			ADRD_70_01_EMCU emcu = (ADRD_70_01_EMCU)ClassFactoryManager.getGlobal().getInstance("ADRD_70_01_EMCU");
			emcu.debugTransport = debugTransport;
			System.out.println(emcu);
			System.out.println("Delay: " + delay);
			while (true) {
				emcu.getAllADvalue();
				emcu.send("34523456873525", null, new byte[]{10, 13});
				Thread.sleep(delay);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected float getADRefVoltage() { return msp430_ad_ref_voltage; }

	@Override
	protected int getADCommandLength() { return 14; }

	// Hardware watchdog (hard reset) support
	@Override
	public boolean supportsHardReset() {
		return true;
	}
	@Override
	public boolean isHardResetEnabled() throws MCUException, IOException {
		// Any positive value counts as enabled; enableHardReset writes 1 or 0.
		return getParameter(PARAM_ENABLE_HW_WATCHDOG) > 0;
	}
	@Override
	public void enableHardReset(boolean enable)
	throws IOException, MCUException {
		setParameter(PARAM_ENABLE_HW_WATCHDOG, enable ? 1 : 0);
	}
	@Override
	public void alive() throws IOException {
		// Sends opcode D0 with a zero length and no payload, without the initReal call or synch
		// message the text send makes first.
		ByteArray m = new ByteArray();
		addHeader(m);
		m.setu8(0);
		m.setu8(MSG_OPCODE_USB_SEND);
		addCRC(m);

		// Success marks the host present; the error handling matches the text send, swallowing
		// failures after a reset and throwing only when consumeAll cannot run.
		try {
			sendWithRetries(m, 0, 1);
			if (!isUSBConnected) {
				systemNotify(true);
				isUSBConnected = true;
			}
		} catch (MCUException e) {
			int status = e.getCodeError();
			if (status != CODE_USB_DISCONNECTED) {
				log.info("sendUSB() MCU error[" + e.getMessage() + "] status: " + status);
				softReset();
				try {
					consumeAll();
				} catch (UnsupportedCommOperationException e1) {
					throw new IOException(e1);
				}
			} else {
				if (isUSBConnected) {
					systemNotify(false);
					isUSBConnected = false;
				}
			}
		} catch (Exception e) {
			log.error("", e);
			softReset();
			try {
				consumeAll();
			} catch (UnsupportedCommOperationException e1) {
				throw new IOException(e1);
			}
		}
	}
	@Override
	public int getHardResetPeriod() throws IOException, MCUException {
		// Raw parameter 5; initReal divides it by 1000 when logging it as seconds.
		return getParameter(PARAM_HW_WATCHDOG_PERIOD);
	}
	@Override
	public void setHardResetPeriod(int period) throws IOException, MCUException  {
		setParameter(PARAM_HW_WATCHDOG_PERIOD, period);
	}
	@Override
	public int getHardResetRebootTime() throws IOException, MCUException  {
		return getParameter(PARAM_HW_WATCHDOG_REBOOT_TIME);
	}
}
