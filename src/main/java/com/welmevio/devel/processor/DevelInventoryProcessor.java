/*
 * Handles reader inventory rounds in two phases. In the first phase, read counts per EPC are
 * gathered until a time limit or an inactivity gap ends calibration; the statistics are then
 * logged, and a calibration config goes to the tag tracker. In the second phase, each round's tags
 * are logged and the whole round is passed to the tracker. The epcs set is shared by both phases
 * and cleared when calibration ends. onInit must run before process, because it loads the
 * thresholds and the tracker.
 */
package com.welmevio.devel.processor;

import com.welmevio.reader.impl.inventory.MessageGeneratorProcessor;
import com.welmevio.spec.model.Calibration;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.track.TagTracker;
import com.welmevio.spec.track.TagTrackerConfig;
import com.welmevio.util.DataSet;
import com.welmevio.util.ReadEventUtil;
import com.welmevio.util.TagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

public class DevelInventoryProcessor extends MessageGeneratorProcessor implements TagTracker.TagTrackerListener {

    private Set<String> epcs = new HashSet<String>();

    private int counter = 1;
    private int total = 1;

    private boolean onlyNewTags;

    private long ts = System.currentTimeMillis();

    /**
     * A value of -1 means no round has arrived yet, so the calibration clock starts at the first
     * process call rather than at init.
     */
    private long startCalTime = -1l;

    private boolean calibrationEnabled;

    private Map<String, Long> readsByTime = new HashMap<String, Long>();
    private Map<String, Long> readsByEPC = new HashMap<String, Long>();
    private Map<String, Set<String>> readsByAntenna = new HashMap<String, Set<String>>();

    private Map<String, EPCStats> epcStats = new HashMap<String, EPCStats>();

    private DataSet rt = new DataSet();
    private DataSet avgAntennas = new DataSet();
    private DataSet readNoByEPC = new DataSet();
    private DataSet rssi = new DataSet();

    private int spuriousReads = 0;
    private Map<String, String> spuriousReadsList = new HashMap<String, String>();
    private Map<String, String> lowLevelRssiReadsList = new HashMap<String, String>();

    private int maxThreshold;

    private TagTracker tracker;

    private int initialDelay;
    private boolean started = false;
    /**
     * Stays -1 until calibration sees its first new EPC, which keeps the inactivity rule in
     * endCalibration switched off until then.
     */
    private long lastUniqueTagTs = -1l;

    /**
     * Starts true and is set false once, when calibration ends; nothing sets it back.
     */
    private boolean doingCalibration = true;

    private int inactiveTime;

    private boolean doNotCalibrate;

    private int minThreshold;

    private int maxTime;

    private long endCalTime;

    public DevelInventoryProcessor() {
	throw new RuntimeException("TO_BE_FIXED");
    }

    @Override
    public void onInit() {
	super.onInit();

	ConfigurationHelper configurationHelper = getConfigurationHelper();

	onlyNewTags = configurationHelper.getBoolean("onlyNewTags", false);
	doNotCalibrate = configurationHelper.getBoolean("doNotCalibrate", false);

	initialDelay = configurationHelper.getInt("initialDelay", 2000);

	Map stats = configurationHelper.getMap("calibration");

	// Without a calibration map, calibrationEnabled stays false, so process skips calibration and
	// every threshold keeps its field default.
	if (stats != null) {
	    calibrationEnabled = ObjectHelper.getBoolean("enabled", stats, false);
	    inactiveTime = ObjectHelper.getInt("inactiveTime", stats, 2000);
	    maxTime = ObjectHelper.getInt("maxTime", stats, 5000);
	    Map tmp = (Map) stats.get("tbr");
	    maxThreshold = ObjectHelper.getInt("maxThreshold", tmp, -1);
	    tmp = (Map) stats.get("rssi");
	    minThreshold = ObjectHelper.getInt("minThreshold", tmp, -70);
	}

	tracker = (TagTracker) configurationHelper.getObject("tracker");
	if (tracker != null)
	    tracker.addListener(this);
    }

    public void process(Inventory inv) throws Exception {

	if (startCalTime == -1l) {
	    startCalTime = System.currentTimeMillis();
	}

	// During calibration, a round is only counted: nothing is logged and the tracker gets no
	// update.
	if (calibrationEnabled && doingCalibration && !doNotCalibrate) {
	    calibrate(inv);
	    return;
	}

	for (ReadEvent readEvent : inv.getItems().values()) {
	    // total counts every read event, including filtered ones, and is incremented before use,
	    // so the first read shows 2. counter only advances for logged tags and starts at 1.
	    total++;

	    if (!debug) {
		// outside debug mode, show only tags that are in the tracked tags
		if (TagUtil.getTrackedEpcs().size() <= 0
			|| !TagUtil.getTrackedEpcs().contains(readEvent.getEPC())) {
		    continue;
		}
	    }

	    if (!onlyNewTags) {
		log.info("[EPC " + StringUtil.expandString("" + counter++, 4, '0', 0) + " "
			+ StringUtil.expandString("" + total, 6, '0', 0) + " "
			+ readEvent.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT) + ":"
			+ readEvent.getFirst().getDataForId(TagDataValueId.MUX1) + " "
			+ ReadEventUtil.getRSSI(readEvent.getFirst()) + "]:" + readEvent.getEPC());
	    } else {

		// Because printCalibration clears epcs, a tag seen during calibration is still logged once
		// here.
		if (!epcs.contains(readEvent.getEPC())) {

		    epcs.add(readEvent.getEPC());

		    log.info("[EPC " + StringUtil.expandString("" + counter++, 4, '0', 0) + " "
			    + StringUtil.expandString("" + total, 6, '0', 0) + " "
			    + readEvent.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT) + ":"
			    + readEvent.getFirst().getDataForId(TagDataValueId.MUX1) + " "
			    + ReadEventUtil.getRSSI(readEvent.getFirst()) + "]:" + readEvent.getEPC());

		}

	    }
	}

	if (tracker != null) {
	    // The tracker gets the whole round, including tags that were skipped for logging above.
	    tracker.update(inv.getItems());
	}
    }

    /**
     * Tracker events are received here and not acted on.
     */
    public void notify(TagTracker.TagTrackerEvent event) {
    }

    private TagTrackerConfig getTrackerConfig() {

	final Calibration cal = new Calibration();

	cal.rssi = rssi;

	// Both lists are copied when the config is built, so the later retainAll in printCalibration
	// does not shrink what the tracker already holds.
	cal.spurious = new ArrayList<String>();

	for (String epc : spuriousReadsList.values()) {
	    cal.spurious.add(epc);
	}

	cal.lowLevelRssi = new ArrayList<String>();

	for (String epc : lowLevelRssiReadsList.values()) {
	    cal.lowLevelRssi.add(epc);
	}

	return new TagTrackerConfig() {

	    public Object getParameter(KEY key) {
		// Only the CALIBRATION key is answered; any other key returns null.
		if (KEY.CALIBRATION.equals(key))
		    return cal;

		return null;
	    }
	};
    }

    private void calibrate(Inventory inv) throws Exception {

	// The end check comes before counting, so the round that ends calibration is not added to
	// readsByEPC.
	if (endCalibration()) {
	    printCalibration();
	    doingCalibration = false;
	    return;
	}

	for (ReadEvent readEvent : inv.getItems().values()) {
	    Long tmp = readsByEPC.get(readEvent.getEPC());
	    if (tmp == null) {
		tmp = new Long(0l);
	    }

	    // Counts one per map entry, which is one per EPC per round. An EPC seen in 3 rounds ends
	    // with 3.
	    readsByEPC.put(readEvent.getEPC(), tmp + 1l);

	    if (!epcs.contains(readEvent.getEPC())) {
		lastUniqueTagTs = System.currentTimeMillis();
		epcs.add(readEvent.getEPC());
	    }
	}
    }

    private boolean endCalibration() {
	endCalTime = System.currentTimeMillis();

	// Example: with startCalTime 1000 and maxTime 5000, a check at 6001 gives 5001 > 5000, which
	// ends calibration.
	boolean maxTimeReached = (endCalTime - startCalTime) > maxTime;

	// Calibration also ends after a quiet gap. With lastUniqueTagTs 3000 and inactiveTime 2000, a
	// check at 5001 gives 2001 > 2000.
	if (maxTimeReached || (lastUniqueTagTs > 0 && (endCalTime - lastUniqueTagTs) > inactiveTime)) {

	    for (String epc : epcStats.keySet()) {
		EPCStats stats = epcStats.get(epc);

		for (String antennaId : stats.stats.keySet()) {

		    AntennaStats as = stats.stats.get(antennaId);

		    double tbrMean = as.tbr.getMean();

		    // The cutoff is the mean plus two deviations. A mean of 100 with a deviation of 20
		    // gives 140, and an antenna whose mean exceeds that flags the EPC.
		    double threshold = rt.getMean() + 2 * rt.getDeviation();

		    if (tbrMean > threshold) {
			// Both lists are keyed by EPC, so every flagged tag is kept once.
			spuriousReadsList.put(stats.epc, stats.epc);
		    }

		    if (as.rssi.getMean() < minThreshold) {
			lowLevelRssiReadsList.put(stats.epc, stats.epc);
		    }

		}
	    }

	    if (tracker != null)
		tracker.setConfig(getTrackerConfig());

	    return true;
	}

	return false;
    }

    private void printCalibration() {
	ts = System.currentTimeMillis();

	readNoByEPC = new DataSet();
	for (Long readCount : readsByEPC.values()) {
	    readNoByEPC.addSample(readCount.longValue());
	}
	// readsByEPC is emptied once its counts are copied into readNoByEPC.
	readsByEPC.clear();

	avgAntennas = new DataSet();
	for (String epc : readsByAntenna.keySet()) {
	    avgAntennas.addSample(readsByAntenna.get(epc).size());
	}
	readsByAntenna.clear();

	log.info("Total Calibration time: " + (endCalTime - startCalTime) + " ms. Average samples per tag: "
		+ (int) ((endCalTime - startCalTime) / rt.getMean()));

	log.info("Time between reads: " + rt);

	log.info("Read count by epc: " + readNoByEPC);

	log.info("RSSI: " + rssi);

	log.info("Antenna count by epc: " + avgAntennas);

	log.info("Time to read all tag population: " + (lastUniqueTagTs - startCalTime));

	log.info("Spurious reads[" + maxThreshold + "]: " + spuriousReads);

	log.info("Spurious reads[" + spuriousReadsList.size() + "]: " + spuriousReadsList.values());

	log.info("Low level rssi reads[" + lowLevelRssiReadsList.size() + "]: " + lowLevelRssiReadsList.values());

	// retainAll narrows spuriousReadsList in place to EPCs that also have low RSSI, so the
	// original list is lost after this line.
	spuriousReadsList.keySet().retainAll(lowLevelRssiReadsList.keySet());

	log.info("Intersection[Low level rssi + spurious] [" + spuriousReadsList.size() + "]: "
		+ spuriousReadsList.values());

	for (String epc : epcStats.keySet()) {
	    EPCStats stats = epcStats.get(epc);

	    for (String antennaId : stats.stats.keySet()) {

		AntennaStats as = stats.stats.get(antennaId);

		log.info("EPC[" + as.antennaId + "] rssi[samples: " + as.rssi.getSampleSize() + " mean: "
			+ as.rssi.getMean() + ", deviation: " + as.rssi.getDeviation() + " min: " + as.rssi.getMin()
			+ " max: " + as.rssi.getMax());

	    }
	}

	// Resets the first-sighting state so that the normal phase's onlyNewTags check starts with an
	// empty set.
	lastUniqueTagTs = -1;
	epcs.clear();
    }

    /**
     * Per-EPC statistics, keyed by antenna id.
     */
    private static class EPCStats {

	public String epc;
	public Map<String, AntennaStats> stats;

	public EPCStats(String epc) {
	    this.epc = epc;
	    stats = new HashMap<String, AntennaStats>();
	}

    }

    /**
     * Per-antenna samples of the time between reads and of RSSI, which endCalibration compares
     * against the thresholds.
     */
    private static class AntennaStats {

	public DataSet tbr;
	public DataSet rssi;
	private String antennaId;

	public AntennaStats(String antennaId) {
	    tbr = new DataSet();
	    rssi = new DataSet();
	    this.antennaId = antennaId;
	}
    }
}
