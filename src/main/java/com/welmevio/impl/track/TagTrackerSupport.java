package com.welmevio.impl.track;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.reader.MovementResolver;
import com.welmevio.spec.track.TagTracker;
import com.welmevio.spec.track.TagTrackerConfig;
import com.welmevio.spec.track.TrackedTagConfig;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Base for tag trackers: reads the shared options in onInit and holds the listeners and the TTL
 * cache used to suppress repeated events per EPC.
 */
public abstract class TagTrackerSupport extends InitializableBase implements TagTracker {
    protected static final ClassLog log = ClassLog.getClassLog("[TRACKER]");
    /**
     * Reasonable min time to live for a movement to be remembered.
     */
    protected static final long TRACKER_TTL_MIN = -1L;

    /**
     * Reasonable max time to live for a movement to be remembered.
     */
    protected static final long TRACKER_TTL_MAX = 10000L;

    /**
     * trackerTTL applies to hi and bye events, trackerMoveTTL to moves; zero or negative disables
     * each suppression. onInit takes trackerTTL as configured, and only fromXMap clamps it to
     * -1..10000.
     */
    protected long trackerTTL;
    protected boolean debug;
    protected boolean generateMoves;
    protected MovementResolver movementResolver;
    protected long trackerMoveTTL;
    protected boolean byeGeneratesMove;
    protected boolean hiGeneratesMove;

    protected List<TagTrackerListener> listeners = new ArrayList<TagTracker.TagTrackerListener>();
    protected ObjectCache cache;

    protected boolean verbose;
    protected boolean enabled;
    protected TagTrackerConfig config;
    protected boolean discriminateByAntenna;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        trackerTTL = ch.getLong("trackerTTL", 5000L);
        trackerMoveTTL = ch.getLong("trackerMoveTTL", 10000L);
        debug = ch.getBoolean("debug", false);
        verbose = ch.getBoolean("verbose", false);
        enabled = ch.getBoolean("enabled", true);
        generateMoves = ch.getBoolean("generateMoves", false);
        byeGeneratesMove = ch.getBoolean("byeGeneratesMove", false);
        hiGeneratesMove = ch.getBoolean("hiGeneratesMove", false);
        discriminateByAntenna = ch.getBoolean("discriminateByAntenna", false);

        //movementResolver: if null, a spacial default movementResolver object will be provided.
        movementResolver = (MovementResolver) ch.getObject("resolver");

        if (trackerTTL > 0) {
            log.info("Defined non-zero tracker ttl. Some events may not be thrown");
        }

        if (generateMoves && (trackerMoveTTL > 0)) {
            log.info("Defined non-zero tracker ttl for move events. Some move events may not be thrown");
        }

        // Used when no "resolver" is configured, so movementResolver is set after onInit whenever
        // the default is registered.
        if (movementResolver == null) {
            movementResolver = (MovementResolver) ClassFactoryManager.getGlobal().getInstance("DEFAULT_MOVEMENT_RESOLVER");
        }

        cache = ObjectCacheManager.getNew("TAG_TRACKER_TTL", "TAG_TRACKER_TTL");
    }

    /**
     * Allows any tracker class to specify its owm log.
     *
     * @return the ClassLog associated with this class.
     */
    protected abstract ClassLog getLog();

    @Override
    public void setConfig(TagTrackerConfig config) {
        this.config = config;
    }

    protected class DefaultTrackedTagConfig implements TrackedTagConfig {
        private int inHysteresis;
        private int outHysteresis;

        public DefaultTrackedTagConfig(int inHysteresis, int outHysteresis) {
            this.inHysteresis = inHysteresis;
            this.outHysteresis = outHysteresis;
        }

        @Override
        public int getInHysteresis() {
            return inHysteresis;
        }

        @Override
        public int getOutHysteresis() {
            return outHysteresis;
        }
    }

    /**
     * Every listener receives the same events list instance.
     */
    protected void notifyListeners(final List<ReadEvent> events, final TagTracker.TagTrackerEvent.Type type) {
        for (TagTracker.TagTrackerListener l : listeners) {
            l.notify(new TagTracker.TagTrackerEvent() {
                public Type getType() {
                    return type;
                }

                public List<ReadEvent> getEvent() {
                    return events;
                }
            });
        }
    }

    /**
     * Checks whether an entry of the given type exists in the cache for the given epc. If it is missing, it is inserted with the given ttl and false is returned;
     * if it is present, true is returned. A non-positive ttl disables the check and always returns false.
     *
     * @param type cache key prefix
     * @param epc the tag epc
     * @param ttl time to live of the inserted entry
     * @return true if the entry was already cached
     */
    protected boolean inCache(String type, String epc, long ttl) {
        if (ttl <= 0) return false;  //non-positive ttl disables the cache
        boolean exists = true;
        // The key joins type and EPC, so every caller using the same prefix shares an entry. With
        // ttl 5000, the first call for an EPC returns false and caches it, and a second call 1 s
        // later returns true.
        Object obj = cache.get(type + epc);
        if (obj == null) {
            exists = false;
            cache.put(type + epc, epc, ttl);
        }
        return exists;
    }

    @Override
    public void addListener(TagTrackerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TagTrackerListener listener) {
        listeners.remove(listener);
    }

    protected Collection<String> hidden = new HashSet<String>();

    @Override
    public Map toXMap() {
        // Only class, trackerTTL, enabled, debug and verbose are written, in this order. The move
        // options, resolver and discriminateByAntenna come only from configuration in onInit.
        Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this.getClass().getName()));
        XMLMarshallableUtil.setLong(m, "trackerTTL", trackerTTL);
        XMLMarshallableUtil.setBoolean(m, "enabled", enabled);
        XMLMarshallableUtil.setBoolean(m, "debug", debug);
        XMLMarshallableUtil.setBoolean(m, "verbose", verbose);
        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        enabled = XMLMarshallableUtil.getBoolean(m, "enabled");
        debug = XMLMarshallableUtil.getBoolean(m, "debug");
        verbose = XMLMarshallableUtil.getBoolean(m, "verbose");
        // The clamp allows -1, which inCache treats as disabled.
        trackerTTL = MathUtil.limit(XMLMarshallableUtil.getLong(m, "trackerTTL"), TRACKER_TTL_MIN, TRACKER_TTL_MAX);
    }

    public void addHiddenAttribute(String att) {
        hidden.add(att);
    }

    public void addHiddenAttributes(Collection<String> atts) {
        hidden.addAll(atts);
    }

}
