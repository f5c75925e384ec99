/*
 * Collects tag reads from successive inventories into per-EPC lists. When a window closes, it logs
 * each tag's read count and the max, min, mean and standard deviation of every tag data value
 * except time stamp and EPC. A window closes after a set number of inventories or, if that check
 * does not fire, after an elapsed time measured from the first inventory of the window. process
 * and synchProcess share the counter, start time and collected reads. Both pass the inventory on
 * to the slave, and synchProcess does so only when asked to propagate.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;

/**
 * Calculates aggregated statistics for all the attributes values from the same
 * card. It groups and calculates statistics for a defined number of cycles
 * or a defined elapsed time.
 */
public class AggregatedStatisticsInventoryProcessor extends SlaveInventoryProcessor {
    
    /**
     * Running statistics for one tag and one value id; min and max start at the infinities so the
     * first value replaces both.
     */
    public class StatisticHolder {
	public Double min = Double.POSITIVE_INFINITY;
	public Double max = Double.NEGATIVE_INFINITY;
	public Double mean = 0d;
	public Double deviation = 0d;
	/**
	 * Number of values folded into mean, also used as the divisor for the deviation.
	 */
	public int times = 0;
    }

    /**
     * Reads gathered in the current window, keyed by EPC; cleared each time statistics are logged.
     */
    private Map<String, List<ReadEvent>> data = new HashMap<String, List<ReadEvent>>();
    /**
     * One more than the number of inventories added since the last count-based flush.
     */
    private int cycle = 1;
    private int cycles;
    private int ellapsedTime;
    /**
     * Start of the current timed window in milliseconds, or -1 when nothing has been added since
     * the last time-based flush.
     */
    private long startTime = -1;

    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	// Setting either value to -1 turns off that way of closing a window; ellapsedTime is in
	// milliseconds.
	this.cycles = ch.getInt("cycles", 5);
	this.ellapsedTime = ch.getInt("ellapsedTime", -1);
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
	// Checking if it must be ignored.
	if (this.enabled) {
	    // Adding the data from the inventory provided.
	    if (startTime == -1) {
		startTime = System.currentTimeMillis();
	    }
	    addData(inv);
	    cycle++;
	    // With cycles 5, cycle reaches 6 after the fifth inventory, so each logged window covers
	    // five inventories.
	    if (cycles != -1 && cycle > cycles) {
		processInternal();
		cycle = 1;
		data.clear();
	    }
	    else if (ellapsedTime != -1 && System.currentTimeMillis() > startTime + ellapsedTime) {
		processInternal();
		startTime = -1;
		data.clear();
	    }
	}
	// Without propagation the slave is skipped and the inventory is returned as it came in.
	if (this.slave != null && slavePropagate) {
	    return slave.synchProcess(inv, slavePropagate);
	}
	else {
	    return inv;
	}
    }

    @Override
    public void process(Inventory inv) throws Exception {
	// Checking if it must be ignored.
	if (enabled) {
	    // Adding the data from the inventory provided.
	    if (startTime == -1) {
		startTime = System.currentTimeMillis();
	    }
	    addData(inv);
	    cycle++;
	    if (cycles != -1 && cycle > cycles) {
		processInternal();
		cycle = 1;
		data.clear();
	    }
	    else if (ellapsedTime != -1 && System.currentTimeMillis() > startTime + ellapsedTime) {
		processInternal();
		startTime = -1;
		data.clear();
	    }
	}
	if (slave != null) {
	    slave.process(inv);
	}
    }

    private void addData(Inventory inv) {
	for (ReadEvent re : inv.getItems().values()) {
	    // Reads are appended rather than replaced, so a tag seen in several inventories builds up
	    // several entries.
	    List<ReadEvent> l = data.get(re.getEPC());
	    if (l == null) {
		l = new ArrayList<ReadEvent>();
		data.put(re.getEPC(), l);
	    }
	    l.add(re);
	}
    }

    private void processInternal() throws Exception {
	try {
	    // An empty window logs nothing at all.
	    if (data.size() > 0) {
		log.info("============= AGGREGATED STATISTICS =============");
		if (cycles > -1) {
		    log.info("Cycles: " + cycles);
		}
		if (ellapsedTime > -1) {
		    log.info("Ellapsed time (ms): " + ellapsedTime);
		}

		// Holders are keyed by EPC joined with the value id name and rebuilt on each flush, so
		// statistics never carry over between windows.
		Map<String, StatisticHolder> m = new HashMap<String, StatisticHolder>();
		for (String epc : data.keySet()) {
		    List<ReadEvent> l = data.get(epc);
		    log.info("*********************");
		    if (cycles > -1) {
			log.info("Tag EPC: " + epc +
				"\t\tTOTAL reads: " + l.size() +
				" (" + MathUtil.getPercentage(((float) l.size()) / ((float) cycles), 2) + ")");
		    }
		    if (ellapsedTime > -1) {
			log.info("Tag EPC: " + epc +
				"\t\tTOTAL reads: " + l.size() +
				" (" + ((float) l.size()) * 1000 / ((float) ellapsedTime) + " reads/s)");
		    }

		    // Getting min and max and mean
		    for (TagDataValueId id : TagDataValueId.values()) {
			if (!TagDataValueId.TIME_STAMP.equals(id) && !TagDataValueId.EPC.equals(id)) {
			    StatisticHolder holder = m.get(epc + id.toString());
			    if (holder == null) {
				holder = new StatisticHolder();
				m.put(epc + id.toString(), holder);
			    }
			    for (ReadEvent re : l) {
				double value = TagDataUtil.getMaxValue(re, id);
				if (value > holder.max) {
				    holder.max = value;
				}
				if (value < holder.min) {
				    holder.min = value;
				}
				holder.times++;
				// Running mean without a separate sum: values 2 then 4 give 2, then (2 * 1 + 4) /
				// 2 = 3.
				holder.mean = (holder.mean * (holder.times - 1) + value) / holder.times;
			    }
			}
		    }

		    // Calculating deviation
		    for (TagDataValueId id : TagDataValueId.values()) {
			if (!TagDataValueId.TIME_STAMP.equals(id) && !TagDataValueId.EPC.equals(id)) {
			    StatisticHolder holder = m.get(epc + id.toString());
			    for (ReadEvent re : l) {
				double value = TagDataUtil.getMaxValue(re, id);
				// The deviation needs the final mean, so it takes a second pass over the same
				// reads.
				holder.deviation += Math.pow(value - holder.mean, 2);
			    }
			    // Population standard deviation: for values 2 and 4 with mean 3, sqrt((1 + 1) / 2)
			    // = 1.
			    holder.deviation = Math.sqrt((holder.deviation / holder.times));
			}
		    }

		    for (TagDataValueId id : TagDataValueId.values()) {
			if (!TagDataValueId.TIME_STAMP.equals(id) && !TagDataValueId.EPC.equals(id)) {
			    StatisticHolder holder = m.get(epc + id.toString());
			    log.info("ID:" + id.toString() +
				    " max: " + MathUtil.getWithDecimals(holder.max, 2) +
				    " min: " + MathUtil.getWithDecimals(holder.min, 2) +
				    " mean: " + MathUtil.getWithDecimals(holder.mean, 2) +
				    " deviation: " + MathUtil.getWithDecimals(holder.deviation, 2));
			}
		    }
		}
	    }
	} catch (Exception e) {
	    // Errors are only logged, so the caller still clears the window and reaches the slave.
	    log.error("", e);
	}
    }

}
