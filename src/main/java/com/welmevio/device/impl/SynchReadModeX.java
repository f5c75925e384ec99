/*
 * Synchronous sequential read mode: for each read step it applies the step's reader parameters,
 * subscribes itself as callback, starts reading, sleeps for the step's read time and stops. Tags
 * delivered to onRead or callback during that window collect in tagBuffer, which read() clears and
 * returns. readFromReader runs every step of a reader, caches any antenna not seen before, sends
 * one TAG_READ event per step and returns the combined list. readTime comes from configuration or
 * the XML map, and a change to it rebuilds the steps.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceNotifier;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.TagDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class SynchReadModeX extends SynchReadMode implements RFIDDeviceCallback {
	// real time buffer
	private List<TagData> tagBuffer = new ArrayList<TagData>();

	public SynchReadModeX() {
		super(RFIDOperationMode.SEQUENTIAL_X);
	}

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Defaults to 500 when not configured.
		readTime = ch.getInt("readTime", 500);
		init();
	}

	protected void initReader(RFIDReader reader) throws ParamException {
		super.initReader(reader);
		reader.setParameter(ReaderParam.INV_READ_TIME, readTime);
	}

	@Override
	public void start() throws DeviceException {
		super.start();
		try {
			// An empty antenna list aborts start; the catch below wraps this, and any failure in
			// initReader or reader.init, in DeviceException 17.
			if (device.getAntennas().size() == 0) {
				throw new RuntimeException(ReaderUtil.NO_ANTENNA_CONFIGURED);
			}
			final RFIDReader reader = device.getReader();
			initReader(reader);
			if (reader.init()) {
				// The device is reported as seen only when reader.init returns true, but running
				// is set either way once no exception occurs.
				DeviceManager.getGlobal().getMonitor().reportSeen(device);
			}
		} catch (Exception e) {
			log.error("Device[" + device.getID()
					+ "] error starting reader. Error message: "
					+ e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			throw new DeviceException(17, e);
		}
		running = true;
	}

	/**
	 * Left empty because read() stops the reader itself at the end of each step.
	 */
	@Override
	public void stopReader(RFIDReader reader) throws Exception {
		// doing nothing
	}

	@Override
	public boolean isAsynch() {
		return false;
	}

	/**
	 * Step parameters are applied after the default INV_READ_TIME, so a step value overrides it;
	 * the window lasts rs.readTime and is slept on the calling thread.
	 */
	protected List<TagData> read(RFIDReader reader,
			Map<ReaderParam, Object> params, ReadStep rs) throws Exception {
		reader.setParameter(ReaderParam.INV_READ_TIME, readTime);
		tagBuffer.clear();
		for (ReaderParam param : params.keySet()) {
			reader.setParameter(param, params.get(param));
		}
		reader.subscribe(this);
		if (reader.startReading()) {
			DeviceManager.getGlobal().getMonitor().reportSeen(device);
			running = true;
		}
		Thread.sleep(rs.readTime);
		reader.stopReading();
		return tagBuffer;
	}

	protected List<TagData> readFromReader(RFIDReader reader) throws Exception {
		long startTime = System.currentTimeMillis();
		// Steps are rebuilt only when readTime differs from the value they were built with, e.g.
		// after fromXMap changes it from 500 to 800.
		if (!(readTime == currentReadTime)) {
			extractStepsForReader(reader);
			currentReadTime = readTime;
		}

		try {
			List<TagData> reads = new ArrayList<TagData>();
			List<TagData> tags = new ArrayList<TagData>();
			for (ReadStep readStep : steps.get(reader)) {

				Map<ReaderParam, Object> params = getContextForReadStep(
						readStep, reader);
				params.put(ReaderParam.INV_TM_USE_FAST_SEARCH, useFastSearch);
				List<TagData> tmpList;
				// Holding the reader's monitor keeps other code that synchronizes on this reader
				// out of the start, sleep and stop sequence.
				synchronized (reader) {
					tmpList = read(reader, params, readStep);
				}

				if (debug) {
					log.info("Raw reads: antenna[" + readStep.readerPort + ","
							+ readStep.mux1 + "," + readStep.mux2 + "]: "
							+ tmpList.size() + " tags read.");
				}

				for (TagData tmp : tmpList) {
					Integer readerPort = (Integer) tmp
							.getDataForId(TagDataValueId.ANTENNA_PORT);
					// Tags without an ANTENNA_PORT value are treated as port 0.
					if (readerPort == null) {
						log.error("Antenna port not found in tag data. Localization services may not work properly.");
						readerPort = 0;
					}

					// Antennas are cached under a key built from reader, step and port; on a miss
					// getAntenna builds one and it is stored.
					Antenna antenna = antennas
							.get(getAntennaKey(reader, readStep, readerPort));
					if (antenna == null) {
						antenna = getAntenna(reader, readStep, readerPort);
						antennas.put(
								getAntennaKey(reader, readStep, readerPort),
								antenna);
					}
					tags.add(tmp);
				}
				// The event after each step carries only this step's tags.
				List<TagDataX> tagsX = new ArrayList<TagDataX>();
				for (TagData tag : tmpList) {
					tagsX.add(TagDataUtil.toTagDataX(tag));
				}
				notifyEvent(ReaderUtil.createEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, tagsX));
			}
			log.info("TOTAL TIME: " + (System.currentTimeMillis() - startTime));
			return tags;
		} catch (IOException e) {
			// An IOException closes the reader before it is rethrown; other exceptions pass up
			// without closing it.
			reader.close();
			throw e;
		}

	}

	public Map toXMap() {
		Map map = super.toXMap();
		// asynch is always written as false, matching isAsynch().
		XMLMarshallableUtil.setBoolean(map, "asynch", false);
		XMLMarshallableUtil.setInt(map, "readTime", readTime);
		return map;
	}

	public void fromXMap(Map map) throws InvalidFormatException {
		super.fromXMap(map);
		readTime = XMLMarshallableUtil.getInt(map, "readTime");
		init();
	}

	protected void init() {

	}

	public long getReadTime() {
		return readTime;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("[");
		sb.append("readTime:" + readTime);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Each tag is forwarded to the device if it accepts callbacks, but buffered only when the
	 * device is a DeviceNotifier; otherwise it is left out of the result with a warning.
	 */
	public void onRead(RFIDReader reader, Collection<TagData> tags) {
		if (device instanceof RFIDDeviceCallback) {
			for (TagData tag : tags) {
				((RFIDDeviceCallback) device).onRead(reader, TagDataUtil.toTagDataX(tag));
			}
		}

		if (!(device instanceof DeviceNotifier)) {
			log.warn("Device[" + device.getID()
					+ "] parent is of invalid type: "
					+ device.getClass().getName());
		} else {
			for (TagData tag : tags) {
				tagBuffer.add(tag);
			}
		}
	}

	public void onRead(RFIDReader reader, TagData tag) {
		if (device instanceof RFIDDeviceCallback) {
			((RFIDDeviceCallback) device).onRead(reader, TagDataUtil.toTagDataX(tag));
		}

		if (!(device instanceof DeviceNotifier)) {
			log.warn("Device[" + device.getID()
					+ "] parent is of invalid type: "
					+ device.getClass().getName());
		} else {
			tagBuffer.add(tag);
		}
	}

	@Override
	public void callback(RFIDDeviceCallback.Event event) {
		// Events that handleErrorEvents reports as handled stop here and reach neither the device
		// nor the buffer.
		if (handleErrorEvents(event)) {
			return;
		}
		if (device instanceof RFIDDeviceCallback) {
			((RFIDDeviceCallback) device).callback(event);
		}

		if (!(device instanceof DeviceNotifier)) {
			log.warn("Device[" + device.getID()
					+ "] parent is of invalid type: "
					+ device.getClass().getName());
		} else {
			// Only TAG_READ events are buffered; each TagDataX is rebuilt as TagData from its EPC
			// hex and read fields, with the last two arguments null.
			if (RFIDDeviceCallback.Event.EventType.TAG_READ.equals(event.getType())) {
				for (TagDataX x : event.getReads()) {
					tagBuffer.add(ReaderUtil.createTagData(x.getEPC().toHexString(), x.getTimestamp(), x.getReadCount(), x.getRssi(), x.getPhase(),
							x.getFreq(), x.getAntenna(), x.getMux1(), x.getMux2(), null, null));
				}
			}
		}
	}
}
