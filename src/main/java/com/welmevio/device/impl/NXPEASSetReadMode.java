/*
 * Runs a background thread that repeatedly sends an NXP EAS change operation to tags, with
 * getEnable() in the subclass deciding whether the EAS bit is set or cleared. start() computes
 * ports and launches the EASReader worker, which loops while the inherited running flag holds and
 * waits on itself while stop is set. With a tag population of one, each antenna gets an operation
 * with no tag filter followed by offTime of pause; otherwise the reader is polled and each tag
 * found is addressed through an EPC filter. tagPopulation, opTimeout and passwordHex come from
 * configuration or the XML map, and isCompatible rejects more than one tag unless the Gen2 session
 * is S0.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.filter.EPCBasedTagFilter;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.NXP_EASChange;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.TagDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.mutil.StringUtil;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class NXPEASSetReadMode extends NXPReadMode {
	/**
	 * Worker created by start(); it is also the monitor the worker waits on while stop is true, so
	 * it resumes only when notified on this object or interrupted.
	 */
	private EASReader readerThread;
	/**
	 * Number of tags expected in the field: 1 selects one operation per antenna, any other value
	 * selects poll-then-filter mode. Defaults to 1.
	 */
	protected int tagPopulation;
	/**
	 * Written as TAG_OP_TIMEOUT before every EAS operation; defaults to 200 when not configured.
	 */
	protected int opTimeout;

	/**
	 * Reader ports of the device's antennas, filled in start() and passed as INV_ANTENNAS when
	 * polling in the multi-tag branch.
	 */
	protected int[] ports;
	/**
	 * Integer parsed from passwordHex; onInit sets it to 0 if parsing fails, and the worker parses
	 * it again on each pass.
	 */
	protected int password;

	protected String passwordHex;

	public NXPEASSetReadMode(RFIDOperationMode p_mode) {
		super(p_mode);
	}

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		tagPopulation = ch.getInt("tagPopulation", 1);
		opTimeout = ch.getInt("opTimeout", 200);

		try {
			passwordHex = ch.getString("passwordHex", "0x12345678");
			// A parse failure is caught below and falls back to a password of 0 instead of failing
			// initialisation.
			password = ObjectHelper.figureOutInteger(passwordHex, 0);
		} catch (Exception e) {
			e.printStackTrace();
			password = 0;
		}
	}

	/**
	 * True makes every operation set the EAS bit and emit TAG_ALARM_ENABLED; false clears it and
	 * emits TAG_ALARM_DISABLED.
	 */
	protected abstract boolean getEnable();

	public void start() throws DeviceException {
		super.start();

		// Ports are computed before running is set and the thread starts, so the multi-tag branch
		// has them on its first pass.
		ports = AntennaUtil.getReaderPorts(device.getAntennas());
		running = true;
		readerThread = new EASReader();
		readerThread.start();
	}

	public void isCompatible() throws DeviceException {
		super.isCompatible();
		try {
			// Any population other than 1 is allowed only with session S0; a ParamException while
			// reading GEN2_SESSION is rethrown as DeviceException 22.
			if (tagPopulation != 1
					&& !(EpcGen2.SESSION.S0.equals(reader
							.getParameter(ReaderParam.GEN2_SESSION)))) {
				String msg = "Invalid combination of EPCGen2 session["
						+ reader.getParameter(ReaderParam.GEN2_SESSION)
						+ "] and tag population[" + tagPopulation + "]";
				msg += StringUtil.NEW_LINE
						+ "Either change the tag population to 1 or change the EPCGen2 session to S0.";
				log.warn(msg);
				throw new DeviceException(9, msg);
			}
		} catch (ParamException e) {
			log.error("", e);
			throw new DeviceException(22, e);
		}
	}

	/**
	 * Each pass waits while paused, parses the password again, runs one round of EAS operations
	 * and repeats until running is false. Errors within a round are logged and added to the status
	 * messages without ending the loop.
	 */
	private class EASReader extends Thread {
		@Override
		public void run() {
			while (running) {
				// An interrupt breaks only this wait loop; the running check below then decides
				// whether the worker goes on.
				while (stop) {
					synchronized (readerThread) {
						try {
							readerThread.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				if (!running)
					return;

				try {
					// Parsing on every pass lets a passwordHex changed by fromXMap apply to the
					// next round; on failure password keeps its previous value.
					password = ObjectHelper.figureOutInteger(passwordHex, 0);
				} catch (Exception e) {
					String msg = e.getMessage() != null ? e.getMessage() : e
							.getClass().getName();
					log.error("Device[" + device.getID()
							+ "] error getting password");
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
					AdvanNetUtil
							.getStatus()
							.addMessage(
									AdvanNetUtil
											.createMessage(
													AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
													device,
													"Unknown error ("
															+ msg
															+ ") at device: "
															+ device.getID(), e),
									true, 0);
				}

				// The operation is run with a null filter, once per antenna, with that antenna's
				// port set as TAG_OP_ANTENNA.
				if (tagPopulation == 1) {
					// single population...

					for (Antenna antenna : device.getAntennas()) {
						try {
							device.setParameter(ReaderParam.TAG_OP_ANTENNA,
									antenna.getReaderPort());
							device.setParameter(ReaderParam.TAG_OP_TIMEOUT,
									opTimeout);
							NXP_EASChange op = new NXP_EASChange(getEnable(),
									password);
							// The result of executeOp is read as a boolean with false as fallback;
							// events are raised only when it is true.
							if (ObjectHelper.figureOutBoolean(
									reader.executeOp(op, null), false)) {

								TagAlarmEvent event = (TagAlarmEvent) AdvanNetEventUtil
										.createEvent(
												TagAlarmEvent.class,
												getEnable() ? DeviceEvent.EventType.TAG_ALARM_ENABLED
														: DeviceEvent.EventType.TAG_ALARM_DISABLED);
								event.getContext().put("DEVICE_ID",
										device.getID());
								event.getContext().put("ALARM_TYPE",
										AlarmEvent.AlarmType.NXP_EAS);

								log.info("NXP EAS bit set to "
										+ (getEnable() ? "true" : "false"));
								AdvanNetEventUtil.sendEvent(event,
										EventUtil.RUNTIME_ASYNCH_MAX_5);

								// Besides the alarm event, this branch also sends a TagEvent built
								// from getEvent for this antenna's port.
								int antennaPort = antenna.getReaderPort();
								TagEvent tagEvent = (TagEvent) AdvanNetManager
										.getGlobal()
										.getEventManagement()
										.createEvent(
												TagEvent.class,
												getEvent(antennaPort));
								tagEvent.getContext().put(
										"DEVICE_ID",
										device.getID());
								AdvanNetEventUtil
										.sendEvent(
												tagEvent,
												EventUtil.RUNTIME_ASYNCH_MAX_1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							String msg = e.getMessage() != null ? e
									.getMessage() : e.getClass().getName();
							log.error("Device[" + device.getID()
									+ "] error starting device: " + msg);
							if (log.isDebugEnabled()) {
								log.debug("", e);
							}
							AdvanNetUtil
									.getStatus()
									.addMessage(
											AdvanNetUtil
													.createMessage(
															AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
															device,
															"Unknown error ("
																	+ msg
																	+ ") at device: "
																	+ device.getID(),
															e), true, 0);
						}

						// give this antenna some hang out time
						try {
							// Pause of offTime after each antenna; an interrupt ends the whole
							// worker by clearing running and leaving the antenna loop.
							Thread.sleep(offTime);
						} catch (InterruptedException e) {
							log.warn("InterruptedException caught. Stopping reading...");
							running = false;
							break;
						}
					}// end for loop in antennas
				} else {
					// Polls all ports for onTime, then changes each tag read, one at a time, on
					// the antenna that reported it.
					try {
						reader.setParameter(ReaderParam.INV_READ_TIME, onTime);
						reader.setParameter(ReaderParam.INV_ANTENNAS, ports);

						List<TagDataX> tags = new ArrayList<TagDataX>();
						reader.poll(tags);
						TagDataUtil.getUniques(tags);

						if (log.isDebugEnabled()) {
							log.info("tag list size: ." + tags.size());
						}

						for (TagDataX td : tags) {
							device.setParameter(
									ReaderParam.TAG_OP_ANTENNA,
									(int) td.getAntenna());

							device.setParameter(ReaderParam.TAG_OP_TIMEOUT,
									opTimeout);
							NXP_EASChange op = new NXP_EASChange(getEnable(),
									password);
							// The EPCBasedTagFilter limits the operation to this tag; an exception
							// on any tag skips the remaining tags for this pass.
							if (ObjectHelper.figureOutBoolean(
									reader.executeOp(op,
											new EPCBasedTagFilter(td)),
									false)) {
								TagAlarmEvent event = (TagAlarmEvent) AdvanNetEventUtil
										.createEvent(
												TagAlarmEvent.class,
												getEnable() ? DeviceEvent.EventType.TAG_ALARM_ENABLED
														: DeviceEvent.EventType.TAG_ALARM_DISABLED);
								event.getContext().put("DEVICE_ID",
										getDevice().getID());
								event.getContext().put("ALARM_TYPE",
										AlarmEvent.AlarmType.NXP_EAS);
								log.info("NXP EAS bit set to "
										+ (getEnable() ? "true" : "false"));
								// Only the alarm event is sent here; unlike the single-tag branch,
								// no TagEvent follows.
								AdvanNetEventUtil.sendEvent(event,
										EventUtil.RUNTIME_ASYNCH);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

						String msg = e.getMessage() != null ? e.getMessage()
								: e.getClass().getName();
						log.error("Device[" + device.getID()
								+ "] error starting device: " + msg);
						if (log.isDebugEnabled()) {
							log.debug("", e);
						}
						AdvanNetUtil
								.getStatus()
								.addMessage(
										AdvanNetUtil
												.createMessage(
														AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
														device,
														"Unknown error ("
																+ msg
																+ ") at device: "
																+ device.getID(),
														e), true, 0);
					}
				}
			}// end while (running)
		}
	}

	/**
	 * Adds the three EAS settings to the parent's map; password is not stored, only passwordHex,
	 * from which it is derived again.
	 */
	public Map toXMap() {
		Map map = super.toXMap();
		XMLMarshallableUtil.setString(map, "passwordHex", passwordHex);
		XMLMarshallableUtil.setInt(map, "tagPopulation", tagPopulation);
		XMLMarshallableUtil.setInt(map, "opTimeout", opTimeout);
		return map;
	}

	/**
	 * Restores the settings, parses password again (keeping the old value if parsing fails), then
	 * calls init().
	 */
	public void fromXMap(Map map) throws InvalidFormatException {
		super.fromXMap(map);
		tagPopulation = XMLMarshallableUtil.getInt(map, "tagPopulation");
		opTimeout = XMLMarshallableUtil.getInt(map, "opTimeout");
		passwordHex = XMLMarshallableUtil.getString(map, "passwordHex");

		try {
			password = ObjectHelper.figureOutInteger(passwordHex, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		init();
	}

	/**
	 * Yields the mode name followed by the on, off, chip and EAS settings in brackets.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(this.getMode().toString());
		sb.append("[");
		sb.append("on:" + onTime);
		sb.append(",off:" + offTime);
		sb.append(",chip:" + chip);
		sb.append(",tagPopulation:" + tagPopulation);
		sb.append(",opTimeout:" + opTimeout);
		sb.append(",passwordHex:" + passwordHex);
		sb.append("]");
		return sb.toString();
	}
}
