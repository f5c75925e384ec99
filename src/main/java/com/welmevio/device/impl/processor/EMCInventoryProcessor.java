/*
 * Runs a round-based RSSI test on each asynchronous inventory. Counting from round = -2, the first
 * two non-empty inventories are discarded, and the next calibrationRounds inventories build a
 * per-EPC mean RSSI in cal. Every later inventory is tested on its own: a tag count different from
 * cal's is an error. A tag whose RSSI falls below its mean by more than rssiMargin is an error,
 * and by more than rssiMarginWarn a logged warning. Errors can beep and schedule a GPO pulse. The
 * synchronous path returns the inventory untouched.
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
import com.welmevio.util.TagDataUtil;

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

public class EMCInventoryProcessor extends SlaveInventoryProcessor {

    private static ClassLog log = ClassLogFactory.getLog("[EMC_PROCESSOR]");

    private int calibrationRounds;

    /**
     * Starting at -2 makes the discard phase take two non-empty inventories, -2 to -1 to 0, before
     * calibration begins at round 0.
     */
    private long round = -2;

    private Map<String, CalibrationData> cal = new HashMap<String, EMCInventoryProcessor.CalibrationData>();

    private double rssiMargin;

    private boolean buzzOnError;
    private boolean gpoOnError;
    private int gpoLine;

    private boolean buzzOnReady;
    private double rssiMarginWarn;

    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	calibrationRounds = ch.getInt("calibrationRounds", 5);
	buzzOnError = ch.getBoolean("buzzOnError", false);
	buzzOnReady = ch.getBoolean("buzzOnReady", false);
	gpoOnError = ch.getBoolean("gpoOnError", false);
	gpoLine = ch.getInt("gpoLine", 1);
	rssiMarginWarn = ch.getDouble("rssiMarginWarn", 2D);
	rssiMargin = ch.getDouble("rssiMargin", 3D);
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {

	// synchronous mode returns the inventory unchanged and does not propagate it
	return inv;
    }

    @Override
    public void process(Inventory inv) throws Exception {
	if (!enabled)
	    return;

	// Empty inventories in the discard phase neither advance round nor reach the slave. Discarded
	// inventories are not forwarded either.
	if (round < 0) {

	    if (inv.getItems().size() == 0)
		return;

	    if (inv.getItems().size() == 0)
		return;

	    // discard the first one
	    log.info("Discarding first reads: " + inv.getItems().size() + " tags.");
	    round++;

	    return;
	}

	// With the default of 5, rounds 0 to 4 calibrate. round advances even when the inventory is
	// empty, so an empty scan uses up a calibration round.
	if (round < calibrationRounds) {

	    if (inv.getItems().size() > 0) {
		// add the initial calibration values.
		log.info("Adding calibration data: " + inv.getItems().size() + " tags.");
		addCalibration(inv.getItems().values());
	    }

	} else {

	    // The summary is printed once, when round reaches calibrationRounds. That same inventory
	    // is also tested below.
	    if (round == calibrationRounds) {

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

	    }

	    if (inv.getItems().size() != cal.size()) {
		// TEST FAILED. We're missing some tags.
		log.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		log.info("TEST ERROR: expected " + cal.size() + " tags. Received: " + inv.getItems().size());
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
		for (ReadEvent event : inv.getItems().values()) {
		    // check that all the tags were read with expected mean RSSI...
		    TagDataUtil.getMinValue(event.getFirst(), TagDataValueId.RSSI);
		    double measure = ReadEventUtil.getRSSI(event.getFirst());
		    CalibrationData cd = cal.get(event.getEPC());

		    if (cd != null) {
			double limit = cd.data.get(TagDataValueId.RSSI);
			// Example with limit -60, rssiMargin 3 and rssiMarginWarn 2: -64 (4 below) is an
			// error, -62.5 (2.5 below) is a warning, and -61 passes. A measure above the mean is
			// never flagged.
			if (measure < limit && (limit - measure) > rssiMargin) {
			    log.info("TEST ERROR: tag " + event.getEPC() + " read with rssi: " + measure + ". Reference value: " + limit
				    + " Margin: " + rssiMargin);
			    error = true;
			} else if (measure < limit && (limit - measure) > rssiMarginWarn) {
			    log.info("[WARN] TEST WARN: tag " + event.getEPC() + " read with rssi: " + measure + ". Reference value: " + limit
				    + " Margin: " + rssiMarginWarn);
			}
		    }

		}

		if (error && buzzOnError) {
		    DeviceUtil.beep(DeviceUtil.getTheOnlyDevice());
		}

		if (error && gpoOnError) {
		    setGpo(gpoLine);
		}

	    }

	}

	// Every enabled inventory past the discard phase advances round, including test rounds, so the
	// summary branch above runs only once.
	round++;

	if (slave != null) {
	    slave.process(inv);
	}

    }

    /**
     * The pulse is scheduled at once on the global "Scheduler" service. MCU errors inside the task
     * are printed, and scheduling errors are logged. Neither reaches process.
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
     * Adds the first read's RSSI of each event to that EPC's mean, creating the entry on first
     * sight.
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

    private static class CalibrationData {
	Map<TagDataValueId, Double> data = new HashMap<TagDataValueId, Double>();

	int count = 0;

	String epc;

	private CalibrationData(String epc) {
	    this.epc = epc;
	}

	/**
	 * Running mean per id: (old mean × count + value) / (count + 1). count is shared across ids,
	 * which works because only RSSI is added.
	 */
	public void addData(TagDataValueId id, Object value) throws Exception {
	    Double dValue = ObjectHelper.figureOutDouble(value, 0D);
	    Double d = data.get(id);

	    if (d == null) {
		d = new Double(0);
		data.put(id, d);
	    }

	    d = (d * count + dValue) / (++count);
	    data.put(id, d);
	}

	@Override
	public String toString() {
	    return "Calibrated tag[" + epc + "] reads: " + count + ". Mean rssi: " + data.get(TagDataValueId.RSSI);
	}
    }

}
