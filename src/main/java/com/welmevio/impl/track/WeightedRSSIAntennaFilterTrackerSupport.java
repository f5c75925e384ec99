/*
 * Buffers tag reads per EPC and, after a fixed window, reports the antenna port or ports where
 * each tag was read strongest. update adds reads to a per-EPC TagStatus, which keeps per port a
 * sum of linear power (10^(rssi/10)), a read count and running sums of RSSI and phase. A resolver
 * thread started by onInit calls resolve every timeResolution ms while holding a one-permit
 * semaphore. For each EPC whose first read is older than filterTime, resolve picks the ports with
 * the highest weighted sum among ports with at least minSamples reads. It forwards the result as
 * an ANTENNA or MULTIPLE_ANTENNAS event to the slave if set, else to listeners, and then drops the
 * EPC.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.TagAntennaFilter;
import com.welmevio.util.math.MedianFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;

/**
 * {@link WeightedRSSIAntennaFilterTrackerSupport} implements a simple algorithm
 * to filter the antenna where a tag has been read. The reads at different
 * antenna ports are compared by the sum of their linear RSSI values, optionally
 * median filtered and scaled by a per-port relative weight. The tag is reported
 * at the port with the highest weight, or at several ports when they tie.
 */
public class WeightedRSSIAntennaFilterTrackerSupport extends TagAntennaFilterSlave {

    /**
     * Window length given to the MedianFilter in getTags; used only when enableMedianFilter is
     * set.
     */
    private static final int MEDIAN_FILTER_WINDOW_SIZE = 3;

    /**
     * Keyed by EPC; update creates entries on a tag's first read and resolve removes them once
     * they are reported.
     */
    private Map<String, TagStatus> tags = Collections.synchronizedMap(new HashMap<String, TagStatus>());

    // ////// CONFIG VARS ////////
    private int filterTime;
    /**
     * Pause in milliseconds between resolve passes, so a tag is reported up to about this long
     * after its window closes.
     */
    public int timeResolution;
    /**
     * Size of each TagStatus's per-port arrays; ports are 1-based, so reads must carry ports
     * 1..antennaNo or addRead fails on the array index.
     */
    private int antennaNo;
    private int minSamples;
    private boolean enableMedianFilter;
    // ////// ////////////// ////////

    private FilterResolver thread;

    /**
     * One permit, taken by the resolver thread around each resolve call and its following sleep.
     */
    private Semaphore sem = new Semaphore(1);

    /**
     * Static, so it is shared by every instance; keyed by 1-based port, and a port with no entry
     * keeps its sum unscaled. onInit adds entries but never clears old ones.
     */
    private static Map<Integer, Double> weights = new HashMap<Integer, Double>();

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        filterTime = ch.getInt("filterTime", 500);
        timeResolution = ch.getInt("timeResolution", 100);

        antennaNo = ch.getInt("antennaNo", 4);

        minSamples = ch.getInt("minSamples", 3);
        // Clamped to 1..50, e.g. a configured 0 becomes 1 and 80 becomes 50, so a port with no
        // reads can never qualify.
        minSamples = MathUtil.limit(minSamples, 1, 50);

        enableMedianFilter = ch.getBoolean("enableMedianFilter", false);

        // Optional relative weight per antenna port, applied to the port's total RSSI weight.
        List<Map> l = ch.getMapList("weights", "weight");
        if (l != null) {
            for (Map m : l) {
                int port = ObjectHelper.getInt("port", m, -1);
                double value = ObjectHelper.getDouble("value", m, 0);
                // Entries with a missing or non-positive port (default -1) are skipped; a missing
                // value defaults to 0, which zeroes that port's total.
                if (port > 0) {
                    weights.put(port, value);
                }
            }
        }

        // When onInit runs again the previous resolver is told to stop; it checks the flag only at
        // the top of its loop, so it finishes its current pass and sleep first.
        if (thread != null) {
            thread.shutdown = true;
        }
        thread = new FilterResolver();
        thread.start();
    }

    /**
     * Per-EPC accumulator of reads within one filter window, turned into per-port events by
     * getTags.
     */
    private static class TagStatus {

        /**
         * Time stamp of the first read, -1 until then; resolve compares it with
         * System.currentTimeMillis, so read time stamps must be wall-clock milliseconds.
         */
        long initialTime = -1;
        /**
         * Per-port sum of linear power, indexed by port minus 1; the static map of relative
         * weights is reached by its qualified name.
         */
        double[] weights;
        int[] n;
        String epc;
        boolean debug;
        boolean verbose;
        /**
         * First TagData seen at each port, reused as the place where summed RSSI and phase are
         * stored.
         */
        Map<Integer, TagData> tags = new HashMap<Integer, TagData>();
        /**
         * Linear power of each read per port, filled only when median filtering is on.
         */
        Map<Integer, List<Double>> rssiSamples = new HashMap<Integer, List<Double>>();
        private boolean medianFilter;
        private int minSamples;

        TagStatus(int antennaPorts, int minSamples, boolean medianFilter, boolean debug, boolean verbose) {
            this.medianFilter = medianFilter;
            this.minSamples = minSamples;
            this.debug = debug;
            this.verbose = verbose;
            weights = new double[antennaPorts];
            n = new int[antennaPorts];
            for (int i = 0; i < antennaPorts; i++) {
                weights[i] = 0;
                n[i] = 0;
            }
        }

        /**
         * Each layer of td is one read with its own port, RSSI, phase and time stamp.
         */
        void addRead(TagData td) {
            for (int layer = 0; layer < td.getLength(); layer++) {

                // Values are unboxed as Integer and Long, so a layer missing one of these fields
                // throws a NullPointerException.
                int antennaPort = (Integer) td.getDataForId(TagDataValueId.ANTENNA_PORT, layer);
                int rssi = (Integer) td.getDataForId(TagDataValueId.RSSI, layer);
                int phase = (Integer) td.getDataForId(TagDataValueId.RF_PHASE, layer);
                Date time = new Date((Long) td.getDataForId(TagDataValueId.TIME_STAMP, layer));
                if (initialTime == -1) {
                    initialTime = time.getTime();
                    epc = td.getEPC();
                }
                TagData tag = tags.get(antennaPort);
                boolean addTag = false;
                if (tag == null) {
                    addTag = true;
                    // The first TagData at a port becomes the stored accumulator and is modified
                    // in place below.
                    tag = td;
                }

                double weight = weights[antennaPort - 1];
                // Converts RSSI in dB to linear power: -60 gives 1e-6 and -50 gives 1e-5, so a
                // read 10 dB stronger counts ten times as much.
                double d = Math.pow(10, ((double) rssi) / 10);
                weight += d;
                weights[antennaPort - 1] = weight;
                n[antennaPort - 1]++;

                if (medianFilter) {
                    // Keep samples when using median filter
                    List<Double> l = rssiSamples.get(antennaPort);
                    if (l == null) {
                        l = new ArrayList<Double>();
                        rssiSamples.put(antennaPort, l);
                    }
                    l.add(d);
                }

                if (!(tag instanceof TagDataSetter)) {
                    throw new RuntimeException("INVALID_TAG_DATA_IMPLEMENTATION");
                }

                TagDataSetter tagSetter = (TagDataSetter) tag;
                // The stored time stamp ends up as that of the latest read.
                tagSetter.setDataInLayer(layer, TagDataValueId.TIME_STAMP, time.getTime());
                // Running sum for the averages in getTags: reads of -60 then -62 at one port leave
                // -122, which getTags divides by n=2 to get -61.
                rssi = (addTag ? 0 : ((Integer) tag.getDataForId(TagDataValueId.RSSI))) + rssi;
                tagSetter.setDataInLayer(layer, TagDataValueId.RSSI, rssi);

                phase = (addTag ? 0 : ((Integer) tag.getDataForId(TagDataValueId.RF_PHASE))) + phase;
                tagSetter.setDataInLayer(layer, TagDataValueId.RF_PHASE, phase);

                if (addTag) {
                    tags.put(antennaPort, tag);
                }
            }
        }

        /**
         * Calculates the antenna port where the tag has been read with a bigger weight.
         * 
         * @return the tag read events for the resolved antenna ports.
         */
        Map<Integer, RFIDDeviceCallback.Event> getTags() {
            List<Integer> ports = new ArrayList<Integer>();
            // Starts below any non-negative sum, so the first port with enough samples is always
            // taken.
            double candidate = -1;
            int antennaNo;

            if (medianFilter) {
                MedianFilter mf = new MedianFilter(MEDIAN_FILTER_WINDOW_SIZE);

                // Only ports that actually had reads are visited, and the filtered samples are
                // summed instead of the raw power total.
                antennaNo = rssiSamples.size();
                for (int antennaPort : rssiSamples.keySet()) {

                    List<Double> l = rssiSamples.get(antennaPort);
                    l = mf.filter(l);
                    double sum = MathUtil.sum(l);

                    Double relativeWeight = WeightedRSSIAntennaFilterTrackerSupport.weights.get(antennaPort);
                    if (relativeWeight != null) {
                        sum = sum * relativeWeight;
                    }

                    if (verbose) {
                        log.info("WeightedRSSIAntennaFilterTrackerSupport() rssi at port[" + antennaPort + "]: " + weights[antennaPort - 1] + " samples: " + n[antennaPort - 1] + " relative weight: " + (relativeWeight == null ? 1.0 : relativeWeight.doubleValue()) + " total: " + sum);
                    }
                    // The sample check uses the raw read count, not the length of the filtered
                    // list.
                    if (n[antennaPort - 1] < minSamples) {
                        if (verbose) {
                            log.info("WeightedRSSIAntennaFilterTrackerSupport() not enough samples[" + n[antennaPort - 1] + "] to resolve. Required: " + minSamples);
                        }
                        continue; // Not enough samples!!
                    }
                    // Ties need exact double equality; e.g. ports 1 and 3 both totalling 2e-6 are
                    // both reported.
                    if (sum > candidate) {
                        candidate = sum;
                        ports.clear(); // Clear previous list
                        ports.add(antennaPort);
                    } else if (sum == candidate) {
                        ports.add(antennaPort);
                    }

                }
            } else {
                // Every configured port is visited, but ports never read have n=0 and are skipped
                // because minSamples is at least 1.
                antennaNo = weights.length;
                for (int i = 0; i < weights.length; i++) {

                    double sum = weights[i];

                    Double relativeWeight = WeightedRSSIAntennaFilterTrackerSupport.weights.get(i + 1);
                    if (relativeWeight != null) {
                        sum = sum * relativeWeight;
                    }

                    if (verbose) {
                        log.info("WeightedRSSIAntennaFilterTrackerSupport() rssi at port[" + (i + 1) + "]: " + weights[i] + " samples: " + n[i] + " relative weight: " + (relativeWeight == null ? 1.0 : relativeWeight.doubleValue()) + " total: " + sum);
                    }

                    if (n[i] < minSamples) {
                        if (verbose) {
                            log.info("WeightedRSSIAntennaFilterTrackerSupport() not enough samples[" + n[i] + "] to resolve. Required: " + minSamples);
                        }
                        continue; // Not enough samples!!
                    }
                    if (sum > candidate) {
                        candidate = sum;
                        ports.clear(); // Clear previous list
                        ports.add(i + 1);
                    } else if (sum == candidate) {
                        ports.add(i + 1);
                    }
                }
            }

            // Only logs; the outcome is decided by how many ports ended up in ports.
            if (antennaNo > 1) {
                if (ports.size() == 1) {
                    // TAG RESOLVED SUCCESSFULLY
                    if (debug) {

                        log.info("WeightedRSSIAntennaFilterTrackerSupport() tag[" + epc + "] read in several antennas and resolved to port: " + ports.get(0));
                    }
                } else if (ports.size() > 1) {
                    // TAG IS ON MULTIPLE ANTENNA PORTS AND CANNOT BE RESOLVED
                    if (debug) {
                        log.info("WeightedRSSIAntennaFilterTrackerSupport() tag[" + epc + "] read in several antennas and cannot be resolved to only one antenna port.");
                    }
                }
            }

            // For each resolved antenna port, calculate the average RSSI and phase of the reads
            // inside the resolution window.
            Map<Integer, RFIDDeviceCallback.Event> m = new HashMap<Integer, RFIDDeviceCallback.Event>();
            // Each port in the result gets its own event, built from that port's stored TagData.
            for (Integer antennaPort : ports) {
                TagData tag = tags.get(antennaPort);
                if (tag == null) {
                    log.error("TAGS: " + tags);
                    log.error("PORTS: " + ports);
                }
                Integer tmp = (Integer) tag.getDataForId(TagDataValueId.RSSI);
                if (tmp == null) {
                    log.error("RSSI cannot be found!!");
                } else {

                    // Integer division truncates toward zero, e.g. -121/2 gives -60; the average
                    // replaces the summed value in layer 0.
                    tmp = (Integer) tmp / n[antennaPort - 1];
                    ((TagDataSetter) tag).setDataInLayer(0, TagDataValueId.RSSI, tmp);
                    tmp = (Integer) tag.getDataForId(TagDataValueId.RF_PHASE);
                    tmp = (Integer) tmp / n[antennaPort - 1];
                    ((TagDataSetter) tag).setDataInLayer(0, TagDataValueId.RF_PHASE, tmp);

                    m.put(antennaPort, ReaderUtil.createEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, tag));
                }
            }
            return m;
        }
    }

    /**
     * Background loop that drives resolve at a fixed pace until shutdown is set.
     */
    private class FilterResolver extends Thread {

        private volatile boolean shutdown;

        @Override
        public void run() {
            while (!shutdown) {
                boolean acquired = false;
                try {
                    sem.acquire();
                    acquired = true;
                    resolve();
                    Thread.sleep(timeResolution);
                } catch (Exception e) {
                    // An exception is logged and the loop goes on; the finally block returns the
                    // permit only if it was taken.
                    log.error("", e);
                } finally {
                    if (acquired) {
                        sem.release();
                    }
                }
            }
        }
    }

    /**
     * Synchronized with the update methods, so no read is added to a tag while it is being
     * evaluated and removed.
     */
    private synchronized void resolve() {
        long ts = System.currentTimeMillis();
        Set<String> toRemove = new HashSet<String>();
        Iterator<TagStatus> it = tags.values().iterator();
        while (it.hasNext()) {
            TagStatus st = it.next();
            // With filterTime 500 and timeResolution 100, a tag is reported roughly 500 to 600 ms
            // after its first read.
            if (ts - st.initialTime > filterTime) {
                Map<Integer, RFIDDeviceCallback.Event> tds = st.getTags();
                // Exactly one port gives ANTENNA; zero or several ports give MULTIPLE_ANTENNAS,
                // with the map possibly empty.
                if (tds.size() == 1) {

                    if (slave != null) {
                        slave.update(new TagAntennaFilterSupport.DummyEvent(TagAntennaFilter.TagAntennaFilterTrackerEvent.Type.ANTENNA, tds));
                    } else {
                        notifyListeners(TagAntennaFilter.TagAntennaFilterTrackerEvent.Type.ANTENNA, tds);
                    }

                } else {

                    if (slave != null) {
                        slave.update(new TagAntennaFilterSupport.DummyEvent(TagAntennaFilter.TagAntennaFilterTrackerEvent.Type.MULTIPLE_ANTENNAS, tds));
                    } else {
                        notifyListeners(TagAntennaFilter.TagAntennaFilterTrackerEvent.Type.MULTIPLE_ANTENNAS, tds);
                    }
                }
                // Removal waits until the iteration ends so the map is not changed while it is
                // being iterated; epc was set on the first read.
                toRemove.add(st.epc);
            }
        }
        for (String epc : toRemove) {
            tags.remove(epc);
        }
    }

    @Override
    public void update(RFIDDeviceCallback.Event event) {
        // A device event is handled as the batch of its reads.
        update(event.getReads());
    }

    @Override
    public void update(TagAntennaFilter.TagAntennaFilterTrackerEvent event) {
        // Antenna tracker events from another filter are not accepted as input here.
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public synchronized void update(TagData td) {
        try {
            TagStatus ts = tags.get(td.getEPC());
            if (ts == null) {
                // A new TagStatus takes the configuration values in force at the tag's first read.
                ts = new TagStatus(antennaNo, minSamples, enableMedianFilter, debug, verbose);
                tags.put(td.getEPC(), ts);
            }
            ts.addRead(td);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void update(Collection<TagData> data) {
        try {
            for (TagData td : data) {
                TagStatus ts = tags.get(td.getEPC());
                if (ts == null) {
                    ts = new TagStatus(antennaNo, minSamples, enableMedianFilter, debug, verbose);
                    tags.put(td.getEPC(), ts);
                }
                ts.addRead(td);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map toXMap() {
        return null;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
    }

    public void addHiddenAttribute(String att) {
    }

    public void addHiddenAttributes(Collection<String> atts) {
    }
}
