/*
 * Keeps an EPC-to-TrackedTag map that update refreshes once per reader cycle, advancing a cycle
 * counter, and lets callers pull hi, bye and move lists instead of pushing events. Each getter
 * classifies tags with track(counter, config) using the hysteresis pair. A per-EPC TTL cache keyed
 * by event type hides repeats. That cache is written as a side effect of checking it, so calling
 * getHiTags twice within trackerTTL returns the tag only the first time, and getMoveTags with
 * hiGeneratesMove shares the same hi_ keys. getByTags removes bye tags from the map, so move
 * results depend on whether it ran first.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.device.EPCKeyResolver;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.spec.reader.MovementResolver;
import com.welmevio.spec.track.TagTracker;
import com.welmevio.spec.track.TrackedTag;
import com.welmevio.spec.track.TrackedTagConfig;
import com.welmevio.spec.track.TrackedTagSetter;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.SetUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * This class is a simple concentrator of items from the feed. Filtering, grouping and aggregating is a good responsibility of other classes such as tag trackers, etc. This class will
 * simply accept and update items from the readerFeed. Providing hi, by and move tags, when requested. Generating no events. Only providing access to the underlying items for other
 * components to generate events as needed.
 */
public class SimpleTagTracker extends TagTrackerSupport {
    /**
     * Min cycles for IN hysteresis value
     */
    protected static final int IN_HYS_MIN = 1;
    /**
     * Max cycles for IN hysteresis value
     */
    protected static final int IN_HYS_MAX = 100;
    /**
     * Min cycles for OUT hysteresis value
     */
    protected static final int OUT_HYS_MIN = 1;
    /**
     * Max cycles for OUT hysteresis value
     */
    protected static final int OUT_HYS_MAX = 100;

    /**
     * Returned by getLog.
     */
    protected static ClassLog log = ClassLogFactory.getLog("[TRACKER]");

    /**
     * Cycle number: every tag touched or created in one update call gets the same value, and it
     * grows by one per call.
     */
    private int counter = 0;

    private Map<String, TrackedTag> tags = new HashMap<String, TrackedTag>();
    private TrackedTagConfig config;
    /**
     * Non-positive, as with the default -1, means getMoveTags returns every moved tag.
     */
    private int movesPerCycle;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        //read hysteresis
        int inHysteresis = ch.getInt("inHysteresis", 2);
        int outHysteresis = ch.getInt("outHysteresis", 2);
        movesPerCycle = ch.getInt("movesPerCycle", -1);
        // Hysteresis values from init are not bounded here, unlike the ones read in fromXMap.
        config = new DefaultTrackedTagConfig(inHysteresis, outHysteresis);

    }

    @Override
    public synchronized void update(Map<String, ReadEvent> items) {
        // Iterates a copy of the keys so the caller's map is only read; entries whose value is
        // null are skipped.
        Set<String> epcs = SetUtil.cloneSet(items.keySet());
        for (String epc : epcs) {
            TrackedTag t = tags.get(epc);
            if (t != null) {
                //Target epc already being tracked, touch to indicate was found on this cycle:
                t.touch(counter);
                if (t instanceof TrackedTagSetter) {
                    ReadEvent re = items.get(epc);
                    // Replaces the tracked read with the newest one only when the tag
                    // implementation accepts setters.
                    if (re != null) ((TrackedTagSetter) t).setItem(re);
                }
            } else {
                ReadEvent re = items.get(epc);
                if (re != null) tags.put(epc, new DefaultTrackedTag(re, counter));
            }
        }
        counter++;
    }

    public synchronized List<ReadEvent> getHiTags() {
        List<ReadEvent> s = new ArrayList<ReadEvent>();
        Set<TrackedTag> hiTags = getTagsInternal(TrackedTag.State.HI_TAG, "hi");
        for (TrackedTag tt : hiTags) {
            s.add(tt.getItem());
        }

        // Tags whose antenna changed are added with their current read, without the TTL cache
        // check.
        if (discriminateByAntenna) {
            for (TrackedTag tt : tags.values()) {
                if (TrackedTag.InScopeState.ANTENNA_CHANGED.equals(tt.getInScopeState())) {
                    s.add(tt.getItem());
                }
            }
        }
        return s;
    }

    public synchronized List<ReadEvent> getByTags() {
        List<ReadEvent> s = new ArrayList<ReadEvent>();
        Set<String> toRemove = new HashSet<String>();
        for (TrackedTag tt : tags.values()) {
            TrackedTag.State state = tt.track(counter, config);

            if (TrackedTag.State.BYE_TAG.equals(state)) {
                // Removal happens below whether or not the TTL cache hid the bye, so a hidden bye
                // is dropped, not retried.
                if (!inCache("bye_", tt.getItem().getEPC(), trackerTTL)) {
                    s.add(tt.getItem());
                } else {
                    // Throttled to one log line per five minutes across all suppressed events.
                    if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "X", 300000)) {
                        log.info("ByTag[" + tt.getItem().getEPC() + "] event not thrown because of TTL value. Other events may also be discarded without notice.");

                    }
                }
                toRemove.add(tt.getItem().getEPC());
            }
        }
        if (debug && toRemove.size() > 0) {
            log.info("Removing epcs: " + toRemove);
        }
        // Removed after the loop because removing during iteration over values() would fail.
        for (String epc : toRemove) {
            tags.remove(epc);
        }

        if (discriminateByAntenna) {
            //Tags that changed antenna also report their reading
            //on the previous antenna as a bye.
            for (TrackedTag tt : tags.values()) {
                if (TrackedTag.InScopeState.ANTENNA_CHANGED.equals(tt.getInScopeState()) && (tt.getOldItem() != null)) {
                    s.add(tt.getOldItem());
                }
            }
        }
        return s;
    }

    public synchronized List<ReadEvent> getMoveTags() {
        List<ReadEvent> hiAndByes = new ArrayList<ReadEvent>();
        // Sorted by total distance, largest first. For example, distances 3, 7 and 5 iterate as 7,
        // 5, 3. Non-null keys never compare equal, so equal distances are both kept. A null key
        // sorts ahead of every distance.
        Map<ReadEventDistance, ReadEvent> map = new TreeMap<ReadEventDistance, ReadEvent>(
                new Comparator<ReadEventDistance>() {
                    public int compare(ReadEventDistance o1, ReadEventDistance o2) {
                        //first check nulls because keys may be null
                        if(o2==null) return 1;   //o1 always > null
                        if((o1==null)&&(o2==null)) return 0;
                        if((o1==null)&&(o2!=null)) return -1;
                        else {
                            return o1.getTotalDistance() >= o2.getTotalDistance() ? -1 : 1;
                        }
                    }
                });
        if (generateMoves) {
            for (TrackedTag tt : tags.values()) {
                TrackedTag.State state = tt.track(counter, config);
                if (TrackedTag.State.IN_SCOPE.equals(state)) {
                    MovementResolver.MovementResolution mr = movementResolver.resolve(tt.getItem(), EPCKeyResolver.RESOLVER);
                    // The move_ TTL entry is written here even if movesPerCycle later leaves this
                    // tag out of the result.
                    if (mr.hasMoved() && !inCache("move_", tt.getItem().getEPC(), trackerMoveTTL)) {
                        map.put(mr.getDistance(), tt.getItem());
                    }
                }
            }

            if (hiGeneratesMove) {
                Set<TrackedTag> hiTags = getTagsInternal(TrackedTag.State.HI_TAG, "hi");
                for (TrackedTag tt : hiTags) {
                    if (!inCache("move_", tt.getItem().getEPC(), trackerMoveTTL)) {
                        hiAndByes.add(tt.getItem());
                    }
                }
            }
            if (byeGeneratesMove) {
                Set<TrackedTag> byTags = getTagsInternal(TrackedTag.State.BYE_TAG, "bye");
                for (TrackedTag tt : byTags) {
                    if (!inCache("move_", tt.getItem().getEPC(), trackerMoveTTL)) {
                        hiAndByes.add(tt.getItem());
                    }
                }
            }
        }
        List<ReadEvent> l = new ArrayList<ReadEvent>();
        l.addAll(hiAndByes);
        // Hi and bye moves are always returned in full; only distance-based moves are capped,
        // farthest first, nulls before all.
        if (movesPerCycle > 0) {
            Iterator<Map.Entry<ReadEventDistance, ReadEvent>> it = map.entrySet().iterator();
            for (int i = 0; it.hasNext() & i < movesPerCycle; i++) {
                Map.Entry<ReadEventDistance, ReadEvent> entry = it.next();
                ReadEventDistance dis = entry.getKey();
                ReadEvent re = entry.getValue();
                if(dis!=null) {
                    log.info("epc[" + re.getEPC() + "] " + dis.getTotalDistance());
                }else {
                    log.info("epc[" + re.getEPC() + "] distance null!!!!");
                }
                l.add(re);
            }
        } else {
            l.addAll(map.values());
        }
        return l;
    }

    @Override
    public void addListener(TagTracker.TagTrackerListener listener) {
        // This tracker never pushes events, so listener registration throws instead of being
        // ignored.
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public void removeListener(TagTracker.TagTrackerListener listener) {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    private Set<TrackedTag> getTagsInternal(TrackedTag.State st, String cache) {
        Set<TrackedTag> s = new HashSet<TrackedTag>();
        for (TrackedTag tt : tags.values()) {
            TrackedTag.State state = tt.track(counter, config);
            if (st.equals(state)) {
                // Cache keys become hi_ or bye_ plus the EPC, the same as the ones used by
                // getByTags and getHiTags.
                if (!inCache(cache + "_", tt.getItem().getEPC(), trackerTTL)) {
                    s.add(tt);
                } else {
                    if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "X", 300000)) {
                        log.info(cache + "Tag[" + tt.getItem().getEPC() + "] event not thrown because of TTL value. Other events may also be discarded without notice.");

                    }

                }
            }
        }
        return s;
    }

    @Override
    protected ClassLog getLog() {
        return log;
    }

    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setInt(m, "inHysteresis", config.getInHysteresis());
        XMLMarshallableUtil.setInt(m, "outHysteresis", config.getOutHysteresis());
        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        // Each hysteresis value goes through MathUtil.limit with bounds 1 and 100.
        config = new DefaultTrackedTagConfig(MathUtil.limit(XMLMarshallableUtil.getInt(m, "inHysteresis"), IN_HYS_MIN, IN_HYS_MAX),
                MathUtil.limit(XMLMarshallableUtil.getInt(m, "outHysteresis"), OUT_HYS_MIN, OUT_HYS_MAX));
    }
}
