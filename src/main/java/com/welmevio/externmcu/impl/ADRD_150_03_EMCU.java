/*
 * Drives an external power-control microcontroller over the Series150 EMCU transport to provide
 * the ACPI operations: supply voltage, restart, RF shutdown, deep sleep, and the restart-time,
 * work-time and retry settings. Each public operation calls initReal(true) first. It then reads or
 * writes a numbered device parameter, or sends a short command frame ending in a CRC. Parameter 1
 * holds the restart time, 2 the work time and 3 the retry count, matching what init logs.
 */
package com.welmevio.externmcu.impl;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.power.ACPI;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteArray;

public class ADRD_150_03_EMCU extends Series150_EMCU implements ACPI {


	protected static final short MSG_OPCODE_RESET = 0xf5;
	protected static final short MSG_OPCODE_START_STOP = 0xf6;
	protected static final short MSG_OPCODE_RF_SHUTDOWN = 0xe2;
	protected static final short MSG_OPCODE_GLOBAL_SHUTDOWN = 0xe3;
	protected static final short MSG_OPCODE_GLOBAL_RESTART = 0xe4;

	/**
	 * Nothing in this class assigns these fields, so both getters report UNKNOWN.
	 */
	private ACPI.BatteryType batteryType = ACPI.BatteryType.UNKNOWN;
	private ACPI.SupplyType supplyType = ACPI.SupplyType.UNKNOWN;


	/**
	 * Reads parameters 2, 1 and 3 with 50 ms pauses between requests and only logs them. Any
	 * Throwable, including one from initEMCU, is logged, reported to the AdvanNet status when a
	 * manager exists, and turned into false.
	 */
	@Override
	public synchronized boolean init() {

		try {
			initEMCU();

			int wakeupTime = getParameter(2);
			try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }

			int restartTime = getParameter(1);
			try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }

			int retries = getParameter(3);
			try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }

			log.info("ACPI control Restart time: "+restartTime+" s, retries: "+retries+", work time: "+wakeupTime+" s.");

			return true;

		} catch (Throwable e) {
			String msg = "Unable to start MSP430 micro-controller";

			log.warn(msg, e);

			MCU mcu = getMCU();

			// An empty id is used when no MCU is attached, so the status message can still be
			// built.
			final String id = mcu != null ? mcu.getDevice().getID() : "";

			if (AdvanNetManager.getGlobal() != null) {
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil
						.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
								id, "Unknown error (" + msg + ") at device: " + id, e), true, 0);
			}
		}

		return false;
	}


	public ACPI.BatteryType getBatteryType() {
		return batteryType;
	}


	public ACPI.SupplyType getSupplyType() {
		return supplyType;
	}


	public float getVoltage() throws Exception {

		initReal(true);

		// AD channel 1 is multiplied by a fixed board scale factor to give the voltage.
		float f = getADvalue(1);

		// scale the AD reading
		f = (float) (21.64893617021277 * f);

		return f;
	}


	public MCU getMCU() {
		return device != null ? device.getMCU() : null;
	}

	public void restart() throws Exception {

		initReal(true);

		if (debug) log.info("restart()");

		// Frame layout is 0xff, 0x00, the opcode, then the CRC. restart, disconnectRF and
		// goToDeepSleep differ only in the opcode.
		final ByteArray m = new ByteArray();
		m.setu8((byte) 0xff);
		m.setu8((short) 0x00);
		m.setu8(MSG_OPCODE_GLOBAL_RESTART);
		addCRC(m);

		sendAsynch(m, false);
	}

	public void disconnectRF() throws Exception {

		initReal(true);

		if (debug) log.info("disconnectRF()");

		final ByteArray m = new ByteArray();
		m.setu8((byte) 0xff);
		m.setu8((short) 0x00);
		m.setu8(MSG_OPCODE_RF_SHUTDOWN);
		addCRC(m);

		sendAsynch(m, false);
	}

	public void goToDeepSleep() throws Exception {

		initReal(true);

		if (debug) log.info("goToDeepSleep()");

		final ByteArray m = new ByteArray();
		m.setu8((byte) 0xff);
		m.setu8((short) 0x00);
		m.setu8(MSG_OPCODE_GLOBAL_SHUTDOWN);
		addCRC(m);

		sendAsynch(m, false);
	}

	public int consumeRetry() throws Exception  {

		initReal(true);

		if (debug) log.info("consumeRetry()");

		final ByteArray m = new ByteArray();
		m.setu8((byte) 0xff);
		m.setu8((short) 0x00);
		// consume-retry opcode
		m.setu8(MSG_OPCODE_DECREASE_RETRIES);
		addCRC(m);

		// Unlike the other commands, this one goes through sendWithRetries and returns the 32-bit
		// value at reply offset 5.
		final ByteArray r = sendWithRetries(m, 4, retries);

		return (int) r.getu32at(5);
	}

	public void scheduleRestart(final int seconds) throws Exception  {

		initReal(true);

		if (debug) log.info("scheduleRestart[" + seconds+ "]");

		// Parameter 1 is the value init logs as the restart time.
		setParameter(1, seconds);
	}

	public void setWorkTime(int seconds) throws Exception  {

		initReal(true);

		if (debug) log.info("setWorkTime[" + seconds+ "]");

		// Parameter 2 is the value init logs as the work time.
		setParameter(2, seconds);
	}

	public void setRetries(final int retries) throws Exception  {

		initReal(true);

		if (debug) log.info("setRetries[" + retries + "]");

		// Parameter 3 holds the retry count that getRetries reads back.
		setParameter(3, retries);
	}

	public int getRetries() throws Exception  {

		initReal(true);

		if (debug) log.info("getRetries()");

		return getParameter(3);
	}

	/**
	 * This board returns zero from the AD hooks and does nothing on soft reset; getVoltage applies
	 * its own scaling.
	 */
	@Override
	protected int getADCommandLength() {
		return 0;
	}

	@Override
	protected void softReset() {
	}

	@Override
	protected float getADRefVoltage() {
		return 0;
	}

}
