/*
 * Adds Lantronix settings and a staged serial baud-rate change to the ThingMagic OEM reader when
 * its link is an ADRD-M4-100 Ethernet device. onInit reads the Lantronix options after the
 * parent's, and init only adds a debug log once the parent succeeds. changeBaudRate switches the
 * module, then the MSP, then the serial link, and undoes the steps already done when a later one
 * fails.
 */
package com.welmevio.reader.impl.thingmagic;

import com.welmevio.adrd_m4_100.ADRD_M4_100_Ethernet;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.thingmagic.ReaderException;

import net.ihg.util.ConfigurationHelper;

public abstract class ThingMagicLantronixOEM extends ThingMagicOEM {

	protected boolean handleLantronixReboot;
	protected long lantronixRebootWaitTime;
	protected String lantronixModel;
	protected String lantronixPassword;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Defaults are no reboot handling, a 15000 ms wait and MATCHPORT_AR as the model; the
		// password has no default.
		handleLantronixReboot = ch.getBoolean("handleLantronixReboot", false);
		lantronixRebootWaitTime = ch.getLong("lantronixRebootWaitTime", 15000L);
		lantronixPassword = ch.getString("lantronixPassword");
		lantronixModel = ch.getString("lantronixModel", "MATCHPORT_AR");
	}

	@Override
	public synchronized boolean init() throws Exception {
		if (!super.init())
			return false;

		if (log.isDebugEnabled())
			log.debug("Reader[" + ip + "] Communications module: " + lantronixModel);

		return true;
	}

	/**
	 * Returns true when nothing needs changing: no configured rate, a ParamException while reading
	 * it, or a rate of 115200. Returns false when the link is not an ADRD-M4-100 or a step fails.
	 */
	@Override
	protected boolean changeBaudRate() {
		Integer baudrate = null;
		try {
			baudrate = (Integer) getParameter(ReaderParam.DATA_MODULE_BAUDRATE);
		} catch (ParamException e1) {
			e1.printStackTrace();
		}
		if (baudrate == null)
			return true;

		// NO CHANGE
		if (baudrate == 115200) {
			return true;
		}

		log.info("Changing baudrate to: " + baudrate);

		if (!((Object) internal instanceof ADRD_M4_100_Ethernet)) {
			log.warn("Reader[" + ip + "] is not an adrd-m4-100??");
			return false;
		}

		ADRD_M4_100_Ethernet adrd = (ADRD_M4_100_Ethernet) (Object) internal;

		int oldBaudrate = -1;
		try {
			// The current rate is read first so that later failures can restore it; if this read
			// or the module change throws, there is nothing to undo.
			oldBaudrate = (int) internal.paramGet("/reader/baudRate");
			adrd.cmdSetBaudRate(baudrate);
		} catch (ReaderException e) {
			log.error("Reader[" + ip + "] error changing M6e baudrate to: " + baudrate);
			if (log.isDebugEnabled())
				log.debug("", e);
			return false;
		}

		try {
			adrd.cmdSetMSPBaudrate(baudrate);
		} catch (ReaderException e) {
			log.error("Reader[" + ip + "] error changing MSP baudrate to: " + baudrate);
			if (log.isDebugEnabled())
				log.debug("", e);

			// Only the module has changed so far, so only the module is reverted.
			revertBaudrate(adrd, oldBaudrate, true, false);
			return false;
		}

		try {
			adrd.setSerialBaudRate(baudrate);
		} catch (ReaderException e) {
			log.error("Reader[" + ip + "] error changing baudrate to: " + baudrate);
			if (log.isDebugEnabled())
				log.debug("", e);

			// Both the module and the MSP were already switched, so both go back.
			revertBaudrate(adrd, oldBaudrate, true, true);
			return false;
		}

		return true;
	}

	/**
	 * Each revert is skipped when oldBaudrate is not positive; a failed revert is logged and
	 * posted as a reader error without stopping the other revert.
	 */
	private void revertBaudrate(ADRD_M4_100_Ethernet adrd, int oldBaudrate, boolean revertM6e, boolean revertMSP) {
		if (oldBaudrate > 0 && revertM6e) {
			try {
				log.error("Reader[" + ip + "] trying to revert M6e to old baud rate: " + oldBaudrate);
				adrd.cmdSetBaudRate(oldBaudrate);
			} catch (ReaderException e1) {
				log.error("Reader[" + ip + "] Failed to revert M6e to old baudrate: " + oldBaudrate);
				if (log.isDebugEnabled())
					log.debug("", e1);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR,
						"Unable to change baudrate in reader at ip " + getIP() + ". Message: " + e1.getMessage()), 0L);

			}
		}
		if (oldBaudrate > 0 && revertMSP) {
			try {
				log.error("Reader[" + ip + "] trying to revert MSP to old baud rate: " + oldBaudrate);
				adrd.cmdSetMSPBaudrate(oldBaudrate);
			} catch (ReaderException e1) {
				log.error("Reader[" + ip + "] Failed to revert MSP to old baudrate: " + oldBaudrate);
				if (log.isDebugEnabled())
					log.debug("", e1);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(
						AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR,
						"Unable to change baudrate in reader at ip " + getIP() + ". Message: " + e1.getMessage()), 0L);

			}
		}
	}

}
