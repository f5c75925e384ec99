/*
 * Decides whether each tag moves in or out from when it is read by antennas of opposite weight.
 * update adds each read as a timestamped weight to a per-EPC TagStatusX; the weight is the
 * antenna's orientation, optionally scaled by RSSI. A scheduled task calls resolve, which runs
 * resolveReal to recompute a weighted time moment per tag and classify it. Both paths hold sem, so
 * reads are not added while resolveReal walks the tag map. Only a change in a tag's type is
 * reported, and tags with no reads left in the buffer window are dropped.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent.Type;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

public class MomentumTagDirectionTracker extends TagDirectionTrackerSupport {

    /**
     * Per-EPC state; update creates entries and resolveReal removes them.
     */
    private Map<String, TagStatus> tags = new HashMap<String, TagStatus>();
    private int minSamples;
    private int bufferTime;
    private double threshold;
    private boolean useRSSIWeights;

    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        // Limited to 2..20, so a direction is only computed from at least two reads, which also
        // matches update's early return on one or fewer points.
        minSamples = ch.getInt("minSamples", 2);
        minSamples = MathUtil.limit(minSamples, 2, 20);

        bufferTime = ch.getInt("bufferTime", 1000);
        // Limited to 500..10000 ms; this is the window of reads each tag keeps.
        bufferTime = MathUtil.limit(bufferTime, 500, 10000);

        // fix buffer time if necessary
        if (bufferTime < refreshTime) {
            // The window must cover at least one refresh period, e.g. bufferTime 500 with
            // refreshTime 1000 becomes 1200.
            bufferTime = refreshTime + 200;
        }

        threshold = ch.getDouble("threshold", 1.0);
        // The dead zone for the slope is kept within 1e-8..1e6.
        threshold = MathUtil.limit(threshold, 1e-8, 1e6);

        // When set, each antenna weight is multiplied by RSSI + 85.
        useRSSIWeights = ch.getBoolean("useRSSIWeights", false);

        SchedulerService service = (SchedulerService) ServiceManager
                .getGlobal().getService("Scheduler");

        // The task is scheduled with bufferTime and refreshTime, both in milliseconds, and each
        // run calls resolve.
        service.scheduleTaskAtFixedRate(// use buffer time
                new SchedulerServiceCallback() {
                    public String getName() {
                        return getClass().getName() + "-thread";
                    }

                    public boolean callback() {
                        resolve();
                        return true;
                    }
                }, bufferTime, refreshTime, TimeUnit.MILLISECONDS);

    }

    @Override
    protected void resolve() {
        boolean acquired = false;
        try {
            // tryAcquire rather than acquire, so a run that finds an update or an earlier run in
            // progress is skipped instead of queuing behind it.
            if (sem.tryAcquire()) {
                acquired = true;
                resolveReal();
            } else {
                // The skip warning goes through LogUtil with a 30000 ms frequency, so a long stall
                // is not logged on every tick.
                LogUtil.logWithTimeFrequency(getClass().getName() + "NOT",
                        30000, log,
                        "Update already in progress. " + "Perhaps the "
                                + "refresh time[" + refreshTime + "] is too "
                                + "high?", 2);
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, and the finally block still releases sem.
            e.printStackTrace();
        } finally {
            // Releases only a permit that this call obtained.
            if (acquired) {
                sem.release();
            }
        }
    }

    /**
     * Meant to run while sem is held, as resolve does. Each tag due for a check is brought up to
     * the current time and classified in a fixed order: too few samples first, then the two
     * one-sided cases, then the slope m = m2 - m1 against threshold. An event is added only when
     * the type differs from the tag's last one, so a steady state is reported once.
     */
    @Override
    public void resolveReal() {
        TagDirectionTrackerEvent.Type type;
        String epc;

        // Groups EPCs by the type they changed to during this pass; it is passed to listeners even
        // when empty.
        Map<Type, Set<String>> events = new HashMap<Type, Set<String>>();

        long ts = System.currentTimeMillis();
        Iterator<TagStatus> it = tags.values().iterator();
        TagStatus st;
        while (it.hasNext()) {
            st = it.next();
            // True on a tag's first pass, or once more than refreshTime ms have passed since its
            // last check.
            if (st.check(ts)) {
                // Drops reads older than bufferTime and recomputes m1, m2 and the sign flags.
                st.update(ts);
                epc = st.getEPC();
                type = st.getLastEvent();

                // if there are not enough samples
                if (st.getSamples() < minSamples) {
                    // Because minSamples is at least 2, this branch also covers the zero- and
                    // one-point cases in which update returned early and left the previous sums in
                    // place.
                    if (!TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS
                            .equals(type)) {
                        addEPC(epc,
                                TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS,
                                events);
                        st.updateLastEvent(TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS);
                    }
                } else if (st.isAllNegative()) {
                    // Reached when isAllNegative is true, which update leaves set only when no
                    // point had a negative weight; all weights were then zero or positive.
                    if (!TagDirectionTrackerEvent.Type.OUT_LIMIT.equals(type)) {
                        addEPC(epc, TagDirectionTrackerEvent.Type.OUT_LIMIT,
                                events);
                        st.updateLastEvent(TagDirectionTrackerEvent.Type.OUT_LIMIT);
                    }
                } else if (st.isAllPositive()) {
                    // isAllPositive stays true only when no point had a positive weight, so here
                    // every weight was zero or negative.
                    if (!TagDirectionTrackerEvent.Type.IN_LIMIT.equals(type)) {
                        addEPC(epc, TagDirectionTrackerEvent.Type.IN_LIMIT,
                                events);
                        st.updateLastEvent(TagDirectionTrackerEvent.Type.IN_LIMIT);
                    }
                } else {
                    // Trace with weight 1 at 100 and 200 ms and -1 at 300 and 400 ms: the middle
                    // is 250, m1 = 150 + 50 = 200 and m2 = -(50 + 150) = -200, so m = -400 and,
                    // beyond the threshold, the tag is reported IN.
                    long m = st.getM2() - st.getM1();

                    // slopes inside the dead zone are unspecified
                    if (Math.abs(m) < threshold) {
                        // m is a whole number, so with the default threshold 1.0 this case only
                        // catches m = 0.
                        if (!TagDirectionTrackerEvent.Type.UNSPECIFIED
                                .equals(type)) {
                            addEPC(epc, TagDirectionTrackerEvent.Type.UNSPECIFIED,
                                    events);
                            st.updateLastEvent(TagDirectionTrackerEvent.Type.UNSPECIFIED);
                        }
                    } else {
                        // m is nonzero here, so at most one of these two checks can fire.
                        if (m < 0 && !TagDirectionTrackerEvent.Type.IN
                                .equals(type)) {
                            addEPC(epc, TagDirectionTrackerEvent.Type.IN,
                                    events);
                            st.updateLastEvent(TagDirectionTrackerEvent.Type.IN);
                        }
                        if (m > 0 && !TagDirectionTrackerEvent.Type.OUT
                                .equals(type)) {
                            addEPC(epc, TagDirectionTrackerEvent.Type.OUT,
                                    events);
                            st.updateLastEvent(TagDirectionTrackerEvent.Type.OUT);
                        }
                    }
                }
                // The check time is stamped on every tag that passed check, whether or not its
                // type changed.
                st.updateLastChecked(ts);
                // A tag with no samples left in its bufferTime window is dropped; a later read
                // adds it again.
                if (st.shouldRemove()) {
                    it.remove();
                }
            }
        }
        // Listeners get the map even when no tag changed.
        notifyListeners(events);
    }

    /**
     * Blocks on sem, unlike resolve, so reads wait for a running resolution pass instead of being
     * dropped.
     */
    @Override
    public void update(Collection<TagData> events) {
        TagStatus ts;
        String epc;
        int rssi;
        long time;

        boolean acquired = false;
        try {
            sem.acquire();
            acquired = true;
            for (TagData td : events) {
                try {
                epc = td.getEPC();
                ts = tags.get(epc);
                if (ts == null) {
                    // New tags take refreshTime as their check interval and bufferTime as their
                    // read window.
                    ts = new TagStatusX(epc, refreshTime, bufferTime, debug);
                    tags.put(epc, ts);
                }
                // Each layer carries its own timestamp, RSSI and antenna key, and each one becomes
                // a point.
                int n = td.getLength();

                for (int layer = 0; layer < n; layer++) {
                    time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP,
                            layer);
                    if (this.useRSSIWeights) {
                        // E.g. RSSI -60 with orientation 1 gives weight 25, while RSSI -85 gives
                        // weight 0, which update then leaves out of both sums.
                        rssi = (Integer) td.getDataForId(TagDataValueId.RSSI,
                                layer);
                        rssi += 85;
                        ts.addData(time,
                                orientation.get(getAntennaKey(td, layer)) * rssi);
                    } else {
                        ts.addData(time,
                                orientation.get(getAntennaKey(td, layer)));
                    }

                }
                } catch (RuntimeException re) {
                    // a malformed read is skipped so the rest of the batch is still applied
                    re.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Restores the thread's interrupt status so callers can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
        } finally {
            if (acquired) {
                sem.release();
            }
        }
    }

    /**
     * Same per-read handling as the batch form, for a single TagData but without a per-item catch;
     * a failure stops at the layer where it occurs, and earlier layers stay added.
     */
    @Override
    public void update(TagData td) {
        boolean acquired = false;
        try {
            sem.acquire();
            acquired = true;

            TagStatus ts;
            String epc;
            int rssi;
            long time;

            epc = td.getEPC();
            ts = tags.get(epc);
            if (ts == null) {
                ts = new TagStatusX(epc, refreshTime, bufferTime, debug);
                tags.put(epc, ts);
            }

            int n = td.getLength();

            for (int layer = 0; layer < n; layer++) {
                time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP, layer);
                if (this.useRSSIWeights) {
                    rssi = (Integer) td.getDataForId(TagDataValueId.RSSI, layer);

                    // offset rssi by 85 before weighting
                    rssi += 85;
                    ts.addData(time,
                            orientation.get(getAntennaKey(td, layer)) * rssi);
                } else {
                    ts.addData(time,
                            orientation.get(getAntennaKey(td, layer)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                sem.release();
            }
        }
    }

    public Map toXMap() {
        return null;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
    }

    public void addHiddenAttribute(String att) {
    }

    public void addHiddenAttributes(Collection<String> atts) {
    }

    /**
     * Holds one tag's reads as timestamp-to-weight points in insertion order, plus the results of
     * the last update: m1 from positive weights, m2 from negative ones, and the two sign flags.
     */
    private static class TagStatusX implements TagStatus {
        String epc;
        long lastChecked = 0;
        long totalBufferTime;

        /**
         * Keyed by read time, so two reads with the same timestamp keep only the later weight.
         */
        LinkedHashMap<Long, Integer> points = new LinkedHashMap<Long, Integer>();

        /**
         * Minimum interval between checks; the tracker passes refreshTime.
         */
        private long maxTime;
        private Type type;

        private boolean debug;

        public TagStatusX(String epc, long maxTime, long totalBufferTime,
                boolean debug) {
            this.epc = epc;
            this.maxTime = maxTime;
            this.debug = debug;
            this.totalBufferTime = totalBufferTime;
        }

        @Override
        public void addData(long ts, int y) {
            Iterator<Long> it = points.keySet().iterator();
            while (it.hasNext()) {
                if (it.next() + totalBufferTime < ts) {
                    it.remove();
                }
            }
            points.put(ts, y);
        }

        @Override
        public boolean check(long now) {
            // A lastChecked of 0 marks a tag that was never checked.
            return lastChecked == 0 || lastChecked + maxTime < now;
        }

        @Override
        public boolean shouldRemove() {
            // Reflects the last pruning, done by addData or update.
            return points.isEmpty();
        }

        /**
         * Only recomputed when update sees at least two points; otherwise they keep their previous
         * values.
         */
        private boolean allPositive;
        private boolean allNegative;
        private long m1;
        private long m2;

        /**
         * Prunes against now as addData does, tracking the oldest and newest surviving times. Each
         * point is then weighted by its distance from their midpoint: m1 sums (middle - t) * w
         * over positive weights, and m2 sums (middle - t) * |w| over negative ones. Points before
         * the midpoint add to their sum, and points after it subtract.
         */
        @Override
        public void update(long m) {
            long older = Long.MAX_VALUE;
            long newer = Long.MIN_VALUE;
            long next;
            Iterator<Long> it = points.keySet().iterator();
            while (it.hasNext()) {
                next = it.next();
                if (next + totalBufferTime < m) {
                    it.remove();
                } else {
                    if (next < older) {
                        older = next;
                    }
                    if (next > newer) {
                        newer = next;
                    }
                }
            }

            if (points.size() <= 1) {
                return;
            }

            // allPositive is cleared by a positive weight and allNegative by a negative one, so
            // each flag ends true only when that sign never occurs.
            allPositive = true;
            allNegative = true;

            Map.Entry<Long, Integer> e;

            // Converting to double before adding keeps the sum of two long timestamps from
            // overflowing before it is halved.
            double middle = ((double) newer + older) / 2d;

            if (debug) {
                System.out.println("[" + epc + "] older: " + older + " newer: "
                        + newer + " middle: " + middle);
            }

            m1 = 0;
            m2 = 0;
            Iterator<Map.Entry<Long, Integer>> entries = points.entrySet().iterator();
            while (entries.hasNext()) {
                e = entries.next();
                // Zero weights count toward neither sum and clear neither flag. The double products
                // are truncated into the long sums.
                if (e.getValue() > 0) {
                    allPositive = false;
                    m1 += (middle - e.getKey()) * e.getValue();
                } else if (e.getValue() < 0) {
                    allNegative = false;
                    m2 -= (middle - e.getKey()) * e.getValue();
                }

                if (debug) {
                    System.out.println("[" + epc + "] partial. ts relative: "
                            + (middle - e.getKey()) + " w: " + e.getValue()
                            + " m1: " + m1 + " m2: " + m2
                            + " older: " + older + " now: " + m + " diff: "
                            + (m - older) + "");
                }
            }

            if (debug) {
                System.out
                        .println("[" + epc + "]" + " points: "
                                + points.size() + " middle: " + middle
                                + " m1: " + m1 + " m2: " + m2
                                + " older: " + older + " now: " + m
                                + " diff: " + (m - older) + "");
            }
        }

        @Override
        public void updateLastChecked(long ts) {
            this.lastChecked = ts;
        }

        @Override
        public String getEPC() {
            return epc;
        }

        @Override
        public void updateLastEvent(Type type) {
            this.type = type;
        }

        @Override
        public Type getLastEvent() {
            return type;
        }

        @Override
        public int getSamples() {
            return points.size();
        }

        @Override
        public boolean isAllPositive() {
            return allPositive;
        }

        @Override
        public boolean isAllNegative() {
            return allNegative;
        }

        @Override
        public long getM1() {
            return this.m1;
        }

        @Override
        public long getM2() {
            return this.m2;
        }
    }

    /**
     * update(now) must run before getM1, getM2, isAllPositive and isAllNegative reflect the
     * current reads.
     */
    public static interface TagStatus {

        public abstract boolean check(long now);

        public abstract long getM1();

        public abstract long getM2();

        public abstract boolean isAllPositive();

        public abstract boolean isAllNegative();

        public abstract void addData(long ts, int y);

        public abstract int getSamples();

        public abstract void updateLastChecked(long ts);

        public abstract void updateLastEvent(Type type);

        public abstract Type getLastEvent();

        public abstract boolean shouldRemove();

        public abstract String getEPC();

        void update(long now);

    }

    /**
     * Feeds four points, two weighted 1 and then two weighted -1, into a 30000 ms window and
     * prints m1 200, m2 -200, labelled IN. The second update, at 400000, prunes every point, so
     * update returns early and the same sums are printed again.
     */
    public static void main(String args[]) {
        try {
            MomentumTagDirectionTracker.TagStatusX ts = new MomentumTagDirectionTracker.TagStatusX(
                    "000001", 100, 30000, true);
            ts.addData(100, 1);
            ts.addData(200, 1);
            ts.addData(300, -1);
            ts.addData(400, -1);
            ts.update(1000);

            float m1 = ts.getM1();
            float m2 = ts.getM2();
            System.out.println("slope[" + ((m2 > m1) ? "OUT" : "IN") + "] "
                    + "m1: " + m1 + " m2: " + m2);

            ts.update(400000);

            m1 = ts.getM1();
            m2 = ts.getM2();
            System.out.println("slope[" + ((m2 > m1) ? "OUT" : "IN") + "] ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
