/*
 * Runs a time-based RSSI test on the reader's tags. For calibrationTime ms after the first
 * non-empty inventory, it folds each tag's first-read RSSI into a per-EPC running mean in cal.
 * After that window, running stays true and reads collect in data. Every dataTime ms, those reads
 * are checked: the tag count must match cal, and each tag's RSSI must be no more than rssiMargin
 * below its calibrated mean. On failure it can beep and pulse a GPO line. Each inventory that gets
 * past the first guards is then passed to the slave.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.ReadEventUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Calibration starts once per instance: startCalTime, running and showMessage are never reset, so
 * a new calibration needs a new processor.
 */
public class EMCAsynchInventoryProcessor extends SlaveInventoryProcessor {

    private static ClassLog log = ClassLogFactory.getLog("[EMC_PROCESSOR]");

    private int calibrationTime;

    private int dataTime;

    private Map<String, CalibrationData> cal = new HashMap<String, EMCAsynchInventoryProcessor.CalibrationData>();

    private Map<String, ReadEvent> data = new HashMap<String, ReadEvent>();

    private double rssiMargin;

    private boolean buzzOnError;
    private boolean gpoOnError;
    private int gpoLine;

    private boolean buzzOnReady;

    private boolean calibrationDone = false;

    private long startCalTime = 0;

    private long startDataTime = 0;

    private boolean showMessage = true;

    private boolean running = false;

    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	calibrationTime = ch.getInt("calibrationTime", 1500);
	dataTime = ch.getInt("dataTime", 1500);
	buzzOnError = ch.getBoolean("buzzOnError", false);
	buzzOnReady = ch.getBoolean("buzzOnReady", false);
	gpoOnError = ch.getBoolean("gpoOnError", false);
	gpoLine = ch.getInt("gpoLine", 1);
	rssiMargin = ch.getDouble("rssiMargin", 3);
    }

    @Override
    public void process(Inventory inv) throws Exception {
	if (!enabled)
	    return;
	// Before the test starts, an empty inventory is dropped completely. It does not start the
	// calibration clock and is not forwarded to the slave. Once running is set, empty inventories
	// still pass, so the data window can close even when no tags are read.
	if (inv.size() == 0 && !running)
	    return;

	long now = System.currentTimeMillis();

	if (startCalTime == 0) {
	    startCalTime = System.currentTimeMillis();
	}

	// add the initial calibration values.
	if (now - startCalTime < calibrationTime) {
	    log.info("Adding calibration data: " + inv.getItems().size() + " tags.");
	    addCalibration(inv.getItems().values());
	} else {
	    running = true;

	    if (showMessage) {
		log.info("*********************************************************");
		log.info("CALIBRATION ENDED. TEST CAN START...");
		log.info("TOTAL tags calibrated: " + cal.size());
		for (CalibrationData cd : cal.values()) {
		    log.info(cd);
		}
		log.info("*********************************************************");

		if (buzzOnReady) {
		    DeviceUtil.beep(DeviceUtil.getTheOnlyDevice());
		}
		showMessage = false;
	    }

	    // The data window opens at the first inventory after calibration, or at the first one
	    // after the last test cleared startDataTime.
	    if (startDataTime == 0) {
		startDataTime = now;
	    }

	    // Collection is keyed by EPC, so a later read of the same tag replaces the earlier one
	    // within a window.
	    for (String epc : inv.getItems().keySet()) {
		data.put(epc, inv.getItems().get(epc));
	    }

	    if (now - startDataTime >= dataTime) {
		log.info("testing... Tags: " + data.size());
		// Only counts are compared. An unknown EPC offsets a missing one, and then goes to the
		// RSSI loop, where cal.get returns null and the tag is skipped.
		if (data.size() != cal.size()) {
		    // TEST FAILED. We're missing some tags.
		    log.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		    log.info("TEST ERROR: expected " + cal.size() + " tags. Received: " + data.size());
		    log.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		    if (buzzOnError) {
			DeviceUtil.beep(DeviceUtil.getTheOnlyDevice());
		    }
		    if (gpoOnError) {
			setGpo(gpoLine);
		    }
		} else {
		    // TEST FAILED FLAG:
		    boolean error = false;
		    for (ReadEvent event : data.values()) {
			//check that all the tags were read with expected mean RSSI...
			double d = ReadEventUtil.getRSSI(event.getFirst());
			CalibrationData cd = cal.get(event.getEPC());

			// Example: a calibrated mean of -60 with rssiMargin 3 fails when the read RSSI is
			// below -63. Reads stronger than the mean never fail.
			if (cd != null && cd.data.get(TagDataValueId.RSSI) - rssiMargin > d) {
			    log.info("TEST ERROR: tag " + event.getEPC() + " read with rssi: " + d + ". Expected at least: "
				    + (cd.data.get(TagDataValueId.RSSI) - rssiMargin));
			    error = true;
			}

		    }

		    if (error && buzzOnError) {
			DeviceUtil.beep(DeviceUtil.getTheOnlyDevice());
		    }

		    if (error && gpoOnError) {
			setGpo(gpoLine);
		    }

		}

		// clean for the next run
		data.clear();
		startDataTime = 0;
	    }

	}

	if (slave != null) {
	    slave.process(inv);
	}

    }

    /**
     * The GPO pulse runs as a task on the global "Scheduler" service with zero delay, so process
     * does not wait for the MCU operation. A failure to look up the service or to schedule the
     * task is logged and swallowed.
     */
    private void setGpo(final int line) {
	try {
	    SchedulerService s = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
	    s.scheduleTask(new SchedulerServiceCallback() {

		public String getName() {
		    return null;
		}

		public boolean callback() {

		    Device d = DeviceUtil.getTheOnlyDevice();
		    GPOOp op = new GPOOp(line, true, 200, 200, 600);
		    try {
			d.getMCU().executeOp(op, null);
		    } catch (MCUException e) {
			e.printStackTrace();
		    }

		    return false;
		}
	    }, 0, TimeUnit.MILLISECONDS);
	} catch (Exception e) {
	    log.error("", e);
	}

    }

    /**
     * A CalibrationData is created the first time an EPC appears. Each call then adds only the
     * RSSI of that event's first read to the tag's mean.
     */
    private void addCalibration(Collection<ReadEvent> values) throws Exception {
	for (ReadEvent event : values) {
	    CalibrationData cd = cal.get(event.getEPC());
	    if (cd == null) {
		cd = new CalibrationData(event.getEPC());
		cal.put(event.getEPC(), cd);
	    }
	    cd.addData(TagDataValueId.RSSI, event.getFirst().getDataForId(TagDataValueId.RSSI));
	}
    }

    /**
     * count is the number of addData calls on the object, shared by all ids. The running mean
     * holds only because RSSI is the only id fed in here.
     */
    private static class CalibrationData {
	Map<TagDataValueId, Double> data = new HashMap<TagDataValueId, Double>();

	int count = 0;

	String epc;

	private CalibrationData(String epc) {
	    this.epc = epc;
	}

	public void addData(TagDataValueId id, Object value) throws Exception {
	    // Values are converted to Double with 0 as the fallback argument passed to ObjectHelper.
	    Double dValue = ObjectHelper.figureOutDouble(value, 0D);
	    Double d = data.get(id);

	    if (d == null) {
		d = new Double(0);
		data.put(id, d);
	    }

	    // Incremental mean with pre-increment, so the divisor is the new count. Example: mean -60
	    // over 2 reads plus -63 gives (-120 - 63) / 3 = -61. On the first call, d is 0 and count
	    // is 0, so the result is the value itself.
	    d = (d * count + dValue) / (++count);
	    data.put(id, d);
	}

	@Override
	public String toString() {
	    return "Calibrated tag[" + epc + "] reads: " + count + ". Mean rssi: " + data.get(TagDataValueId.RSSI);
	}
    }

}
