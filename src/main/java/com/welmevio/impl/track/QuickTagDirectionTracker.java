/*
 * Turns per-tag antenna reads into quick direction events: each read's antenna is mapped to a
 * signed orientation and fed to a per-EPC TagStatus, which fires on the first change of
 * orientation sign. Both update methods share the tags map with the scheduled clean task, so each
 * of them is synchronized on the tracker. When a TagStatus reaches EVENT after a batch of reads,
 * one event is sent to listeners and the entry is marked TO_BE_CLEANED. This stops repeat events
 * until clean removes the entry; a later read then starts a fresh TagStatus.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.util.MathUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

/**
 * This tracker will generate direction events as soon as a tag changes orientation after enough samples and time, even if the tag has not completely
 * past the monitoring gate.
 */
public class QuickTagDirectionTracker extends TagDirectionTrackerSupport {

    /**
     * Direction detection state of a single tag.
     */
    private enum TagState {
        /**
         * Initial state; the first read moves the tag to START_REGION.
         */
        NO_READS,
        START_REGION,
        /**
         * Set only inside addRead, and the update methods turn it into TO_BE_CLEANED right after
         * notifying, so it lasts for one batch at most.
         */
        EVENT,
        /**
         * Terminal state: further reads only advance counter and lastRead until clean drops the
         * entry.
         */
        TO_BE_CLEANED
    }

    /**
     * Keyed by EPC and touched by the update methods and by clean on the scheduler thread, so
     * every access goes through a synchronized method.
     */
    private Map<String, TagStatus> tags = new HashMap<String, TagStatus>();
    private int minStartSamples;
    private int minStartPeriodMs;
    private int cleanTime;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        minStartSamples = ch.getInt("minStartSamples", 10);
        // Passed through MathUtil.limit with bounds 5 and 50; the default 10 is inside them.
        minStartSamples = MathUtil.limit(minStartSamples, 5, 50);
        minStartPeriodMs = ch.getInt("minStartPeriodMs", 150);
        minStartPeriodMs = MathUtil.limit(minStartPeriodMs, 100, 1000);
        cleanTime = MathUtil.limit(ch.getInt("cleanTime", 5000), 2000, 30000);

        SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
        // Runs clean every cleanTime milliseconds, starting one cleanTime after init.
        service.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
            public String getName() {
                return this.getClass().getName() + "-thread";
            }

            public boolean callback() {
                clean();
                return true; //Indicates to continue running
            }
        }, cleanTime, cleanTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Removes tags that already produced their outcome or have not been read for longer than the clean time.
     */
    protected synchronized void clean() {
        Iterator<String> it = tags.keySet().iterator();
        while (it.hasNext()) {
            TagStatus ts = tags.get(it.next());
            //Verify tag was already considered for deletion or was not seen for a while
            if (ts.state == TagState.TO_BE_CLEANED || (System.currentTimeMillis() - ts.lastRead) > cleanTime) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // key set.
                it.remove();
            }
        }
    }

    @Override
    public synchronized void stopAndResetState() {
        super.stopAndResetState();
        tags.clear();
    }

    @Override
    public synchronized void update(Collection<TagData> events) {
        buildDevice();
        try {
            // An exception on any read, such as an antenna with no orientation entry, ends
            // processing of the rest of the batch through the catch below.
            for (TagData td : events) {
                TagStatus ts = tags.get(td.getEPC());
                if (ts == null) {
                    ts = new TagStatus(td.getEPC(), minStartSamples, minStartPeriodMs, debug);
                    tags.put(td.getEPC(), ts);
                }
                for (int i = 0; i < td.getLength(); i++) {
                    int dir = orientation.get(getAntennaKey(td, i));
                    long time = ((Long) td.getDataForId(TagDataValueId.TIME_STAMP, i));
                    ts.addRead(time, dir);
                }
                // Checked once after all reads of this TagData, so the event fires at most once
                // per call even if later reads in the same batch follow the change.
                if (ts.state == TagState.EVENT) {
                    TagDirectionTrackerEvent e = createEvent(td.getEPC(), ts.eventType, 0, 0);
                    notifyListeners(e);
                    ts.state = TagState.TO_BE_CLEANED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void update(TagData td) {
        buildDevice();
        try {
            TagStatus ts = tags.get(td.getEPC());
            if (ts == null) {
                ts = new TagStatus(td.getEPC(), minStartSamples, minStartPeriodMs, debug);
                tags.put(td.getEPC(), ts);
            }
            for (int i = 0; i < td.getLength(); i++) {
                int dir = orientation.get(getAntennaKey(td, i));
                long time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP, i);
                ts.addRead(time, dir);
            }
            if (ts.state == TagState.EVENT) {
                TagDirectionTrackerEvent e = createEvent(td.getEPC(), ts.eventType, 0, 0);
                notifyListeners(e);
                ts.state = TagState.TO_BE_CLEANED;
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

    private static class TagStatus {
        TagDirectionTrackerEvent.Type eventType;
        String epc;
        TagState state = TagState.NO_READS;
        int counter = 0;
        long firstRead = 0;
        long lastRead = 0;
        long lastOrientation;

        private int minTags;
        private int minTime;
        private boolean debug;

        /**
         * minTags and minTime come from the tracker's minStartSamples and minStartPeriodMs.
         */
        private TagStatus(String epc, int minTags, int minTime, boolean debug) {
            this.epc = epc;
            this.minTags = minTags;
            this.minTime = minTime;
            this.debug = debug;
        }

        private void addRead(long ts, int orientation) {
            // A zero firstRead means unset, so a first read with timestamp 0 leaves it unset and
            // the next read sets it.
            if (firstRead == 0) {
                firstRead = ts;
                if (debug) {
                    log.info("QuickTagDirectionTracker() tag[" + epc + "] first seen.");
                }
            }
            if (state == TagState.NO_READS) {
                lastOrientation = orientation;
                state = TagState.START_REGION;
            } else if (state == TagState.START_REGION && (((lastOrientation > 0) && (orientation < 0)) || ((lastOrientation < 0) && (orientation > 0)))) {
                // lastRead still holds the previous read's time here. Example with minTags 10 and
                // minTime 150: ten positive reads from t=1000 to t=1180, then a negative read at
                // 1200, give counter 10 and a span of 180, so this becomes an OUT_Q event.
                if ((counter >= minTags) && (lastRead - firstRead) > minTime) {
                    state = TagState.EVENT;
                    if (orientation > 0) {
                        eventType = TagDirectionTrackerEvent.Type.IN_Q;
                    } else {
                        eventType = TagDirectionTrackerEvent.Type.OUT_Q;
                    }
                    log.info("QuickTagDirectionTracker() tag[" + epc + "] generate and event: " + eventType + ". Samples[" + counter + "::" + minTags + "] time[" + (lastRead - firstRead) + "::" + minTime + "]");
                } else {
                    // A change with too few samples or too short a span gives no event and retires
                    // the entry.
                    state = TagState.TO_BE_CLEANED;
                    log.info("QuickTagDirectionTracker() tag[" + epc + "] first change. Samples[" + counter + "::" + minTags + "] time[" + (lastRead - firstRead) + "::" + minTime + "]");
                }
            }
            counter++;
            lastRead = ts;
        }
    }

    @Override
    public void resolveReal() {
    }
}
