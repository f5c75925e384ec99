/*
 * Drives an external MCU that relays text to a USB HID host: it builds text frames, asks the MCU
 * whether the host has enumerated, and gives the inherited AD code its own reference voltage and
 * command length. A doReset setting read in onInit makes initReal pulse a GPIO through softReset
 * before the base initialization runs. The public send walks a Sendable's units, switching MCU
 * parameter 3 to each unit's modifiers and restoring the prior value afterwards. Every write to
 * the cached isUSBConnected flag is paired with a posted status message.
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

public class ADRD_60_02_EMCU extends Series150_EMCU implements ADPYConnector {
	protected static final short MSG_OPCODE_USB_SEND = 0xD0;
	protected static final short MSG_OPCODE_CHECK_USB = 0xD1;

	protected static final int CODE_USB_DISCONNECTED = 0xAA09;

	/**
	 * checkConnection counts only ST_ENUM_ACTIVE as connected; every other status byte, including
	 * the suspended and error states, reads as disconnected.
	 */
	protected static final byte ST_USB_DISCONNECTED = (byte)0x80;
	protected static final byte ST_USB_CONNECTED_NO_ENUM = (byte)0x81;
	protected static final byte ST_ENUM_IN_PROGRESS = (byte)0x82;
	protected static final byte ST_ENUM_ACTIVE = (byte)0x83;
	protected static final byte ST_ENUM_SUSPENDED = (byte)0x84;

	protected static final byte ST_ERROR = (byte)0x86;
	protected static final byte ST_NOENUM_SUSPENDED = (byte)0x87;

	private float msp430_ad_ref_voltage;
	
	/**
	 * Cleared only by a successful softReset, so a skipped or failed reset is tried again on the
	 * next initReal.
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
		super.initReal(force);
	}

	@Override
	protected void softReset() {
		if (device != null && device.getMCU() != null) {

			try {
				// Drives GPO 13 low, high, low with 10 ms between edges; failures are logged and
				// swallowed, and callers learn of them only through doReset staying set.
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
			USBConnectionLastCheck = System.nanoTime();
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

	/**
	 * Forces initialization, sends a D1 frame with an empty payload and compares reply byte 5 with
	 * ST_ENUM_ACTIVE; the disconnected error code maps to false and any other MCU error
	 * propagates.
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

	private long USBConnectionLastCheck = 0;

	@Override
	public boolean isConnected(boolean force) throws IOException {
		boolean b;
		// A forced check queries the MCU and posts a status message even when the state is
		// unchanged; otherwise the cached flag is returned with no I/O.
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
				USBConnectionLastCheck = System.nanoTime();
			} catch(MCUException e) {
				throw new IOException(e);
			}
		} else {
			b = isUSBConnected;
		}
		return b;
	}

	/**
	 * Shared by both send methods: parameter 3 as found before the batch, and the value the MCU
	 * holds now, so units with equal modifiers skip the write.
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
				// units are still sent.
				if (i==n-1) {
					success &= send(s.getUnits().get(i).getText(), s.getUnits().get(i).getModifiers(), separators);
				} else {
					success &= send(s.getUnits().get(i).getText(), s.getUnits().get(i).getModifiers(), null);
				}
			}
		} catch (MCUException e) {
			success = false;
			log.error("Error recovering old modifiers.", e);
		} finally {
			if (resetModValue) {
				try {
					// Runs even when a unit throws IOException, so the modifiers are put back
					// before the exception leaves.
					setParameter(3, oldModValue);
				} catch(MCUException e) {
					log.error("Error re-setting old modifiers.", e);
				}
			}
		}
		return success;
	}

	private synchronized boolean send(String s, List<Sendable.Modifiers> mods, byte[] separators) throws IOException, MCUException {
		// Null or empty text returns false without touching the MCU; null modifiers below force
		// parameter 3 to 0.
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
			// For "34523456873525" with separators {10, 13} this is 14 + 2 = 16 bytes, and 16
			// becomes the length byte.
			byte[] total = new byte[bb.length+((separators!=null)?separators.length:0)];
			System.arraycopy(bb, 0, total, 0, bb.length);
			if (separators != null && separators.length>0) {
				System.arraycopy(separators, 0, total, bb.length, separators.length);
			}

			// The length travels in one byte, so 256 or more bytes are refused before any frame is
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
			// The write index is moved past the payload by hand so addCRC appends after it.
			m.writeIndex+= total.length;
			addCRC(m);

			ByteArray r = null;
			try {
				r = sendWithRetries(m, 0, 1);
				if (!isUSBConnected) {
					systemNotify(true);
					isUSBConnected = true;
					USBConnectionLastCheck = System.nanoTime();
				}
				return true;
			} catch (MCUException e) {
				int status = e.getCodeError();
				// Other MCU errors reset the MCU and drain pending input before returning false; a
				// missing host only updates the cached state.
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
						USBConnectionLastCheck = System.nanoTime();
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
	 * it reads all AD values and sends a fixed string ending in LF and CR until an exception stops
	 * it.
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


			ADRD_60_02_EMCU emcu = (ADRD_60_02_EMCU)ClassFactoryManager.getGlobal().getInstance("ADRD_60_02_EMCU");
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
protected int getADCommandLength() { return 12; }

}
