/*
 * Takes one inventory from a device while its normal running is paused. The EPC of every tag seen
 * goes into a string set, and the tag read itself goes into a tag set. In an asynchronous read
 * mode it marks the global tag data engine, runs the device for asynchReadTime milliseconds and
 * collects the engine's entries since the mark. In a synchronous mode it makes one inventoryX
 * call. The result holds a copy of the EPC set under EPC_LIST, while getStrayTags and containsTag
 * read the live sets until the next reset.
 */
package com.welmevio.device.impl.calibrator;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.calibrator.CalibrationContext;
import com.welmevio.spec.device.calibrator.CalibrationResult;
import com.welmevio.spec.device.calibrator.DeviceCalibratorSupport;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.collections.TagDataXHashSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class StrayTagsCalibrator extends DeviceCalibratorSupport {

	protected static ClassLog log = ClassLogFactory
			.getLog("[DEVICE]");

	/**
	 * Listening window in milliseconds for asynchronous modes; it defaults to 1500 from
	 * configuration but 3000 from an xmap.
	 */
	private int asynchReadTime;

	private Collection<String> epcs = new HashSet<String>();

	/**
	 * Holds the tag reads of the last calibration for containsTag; it is built with
	 * doUseAntenna(false) and room for 32 entries.
	 */
	private TagDataXHashSet tags = new TagDataXHashSet.Builder()
			.doUseAntenna(false).withInitialCapacity(32).build();

	@Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        this.asynchReadTime = ch.getInt("asynchReadTime", 1500);
    }

    public Collection<String> getStrayTags() {
		// The view is read-only but live, so a later calibration or reset changes what callers
		// see.
		return Collections.unmodifiableCollection(epcs);
	}

	byte[] epc = new byte[0];
	
	public boolean containsTag(TagDataX tag) {
		return this.tags.contains(tag);
	}

	public void setStrayTags(Collection<String> epcs) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void addStrayTags(String epc) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public CalibrationResult calibrate(Device device, CalibrationContext ctx)
			throws DeviceException, IOException {
		CalibrationResult r = null;
		// Locking on the device keeps two calibrations of it, or other code locking the device,
		// from interleaving their stop and start calls.
		synchronized (device) {
			// Whether the device was running is remembered so the finally block can restart it and
			// leave it as it was found.
			boolean started = device.isStarted();
			if (started)
				device.stop();

			// Clearing first makes the result contain only the tags of this inventory.
			reset();
			try {
				if (device.getEffectiveReadMode().isAsynch())
					doAsynchInventory(device);
				else
					doSynchInventory(device);
			} catch (Exception e) {
				// DeviceException, IOException and runtime exceptions are rethrown unchanged; any
				// other exception, including InterruptedException after its interrupt flag is
				// restored, is wrapped in an IOException.
				log.error("Device[" + device.getID() + "] Error calibrating["
						+ id + "]: " + e.getMessage(), e);
				if (e instanceof DeviceException)
					throw (DeviceException) e;
				if (e instanceof IOException)
					throw (IOException) e;
				if (e instanceof RuntimeException)
					throw (RuntimeException) e;
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				throw new IOException(e.getMessage(), e);
			} finally {
				if (started)
					device.start();
			}
			r = new CalibrationResult();
			// A copy is stored so a later reset does not empty the returned result.
			r.put("EPC_LIST", new HashSet<String>(epcs));
		}
		return r;
	}

	private void doAsynchInventory(Device device) throws Exception {
		// The mark is set before the device starts, so the entries read from the marker come only
		// from this listening window.
		AdvanNetManager.getGlobal().getTagDataEngine().mark();
		device.start();
		try {
			Thread.sleep(this.asynchReadTime);
		} finally {
			// Stopping and collecting sit in finally, so the device is stopped even if the sleep
			// is interrupted, and the reads gathered so far are still recorded.
			device.stop();
			List<TagDataX> reads = AdvanNetManager.getGlobal()
					.getTagDataEngine().getEntriesFromMarker();
			for (TagDataX tag : reads) {
				epcs.add(tag.getEPC().toHexString());
				tags.add(tag);
			}
			System.out.println();
		}
	}

	private void doSynchInventory(Device device) throws Exception {
		device.start();
		try {
			InventoryX invx = device.inventoryX(null);
			for (TagDataX tag : invx.getItems()) {
				epcs.add(tag.getEPC().toHexString());
				tags.add(tag);
			}
		} finally {
			device.stop();
		}
	}
	
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "asynchReadTime", asynchReadTime);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		// Only id and asynchReadTime are restored; the superclass state is not read here.
		this.id = XMLMarshallableUtil.getString(m, "id");
		this.asynchReadTime = XMLMarshallableUtil.getInt(m, "asynchReadTime",
				3000);
	}

	public void reset() {
		epcs.clear();
		tags.clear();
	}
}
