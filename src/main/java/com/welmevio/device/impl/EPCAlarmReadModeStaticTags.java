/*
 * Adds a direction tracker and an optional people counter in front of EPC EAS alarms. onInit or
 * fromXMap set the tracker and counter settings; start builds the tracker once from the class
 * factory, configures it when it is a SequenceDirectionTracker, resolves the people counter and
 * then starts the base mode. handleRead drains delayed tags whose offset has passed, then sends
 * each tag the tracker accepts straight to an alarm, through a people-counter check, or into the
 * delay queue. stop resets the tracker and turns off doTrackFilter on a ThingMagic serial reader.
 */
package com.welmevio.device.impl;

import com.welmevio.impl.track.SequenceDirectionTracker;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.PeopleCounterInstance;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.thingmagic.TMSerialReader;
import com.welmevio.util.AdvanNetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Alarm read mode for static tags. Tags are passed to a tag direction tracker
 * and only the ones it accepts can raise an alarm.
 **/
public class EPCAlarmReadModeStaticTags extends EPCAlarmReadMode {

    /**
     * Default time window between detections, in seconds.
     */
    private static final int DEF_TIME_WINDOW_SECS = 5;

    /**
     * Default calibration time, in seconds.
     */
    private static final int DEF_CAL_TIME_SECS = 10;

    /**
     * Sentinel id meaning that no people counter is used.
     */
    private static final String PEOPLE_COUNTER_ID_NONE = "NONE";

    /** Tag tracking algorithm */
    TagDirectionTracker tracker;

    /** Number of antennas passed to the tracker */
    private int antennaNo;

    /** Time window in secs between detections */
    private int timeWindowSecs;

    private boolean useAntennaPort;

    private boolean uniqueAntennaPort;

    /**
     * AD filter configuration passed to the tracker
     */
    private String trackerADConf;

    /** Calibration time in nanoseconds */
    private long calTimeNanos;

    private long startTime;

    private String peopleCounterID;

    /**
     * Delay in ms applied to all tags before checking the people counter
     */
    private int peopleCounterOffset;

    /**
     * Window checked with the people counter
     */
    private int peopleCounterWindow;

    /**
     * Resolved in start; while null or not alive, tracker-accepted tags go directly to
     * processPossibleAlarm.
     */
    private PeopleCounterInstance peopleCounter;


    public EPCAlarmReadModeStaticTags() {
        super(RFIDOperationMode.EPC_EAS_ALARM_200);
    }

    public EPCAlarmReadModeStaticTags(RFIDOperationMode mode) {
        super(mode);
    }

    @Override
    public void onInit() {

        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        // Defaults are 4 antennas and a 5 s window; calTimeSecs is converted to nanoseconds, so 10
        // s gives 10,000,000,000 ns. trackerADConf is set only by fromXMap.
        antennaNo = ch.getInt("antennaNo", 4);
        timeWindowSecs = ch.getInt("timeWindowSecs", DEF_TIME_WINDOW_SECS);
        calTimeNanos = TimeUnit.SECONDS.toNanos(ch.getInt("calTimeSecs", DEF_CAL_TIME_SECS));
        useAntennaPort = ch.getBoolean("useAntennaPort", false);
        uniqueAntennaPort = ch.getBoolean("uniqueAntennaPort", false);

        peopleCounterID = ch.getString("peopleCounterID", PEOPLE_COUNTER_ID_NONE);
        peopleCounterOffset = ch.getInt("peopleCounterOffset", 0);
        // Offset 0 means no delay; the window, default 1000, is passed to areaHasActivity.
        peopleCounterWindow = ch.getInt("peopleCounterWindow", 1000);
    }

    @Override
    public void start() throws DeviceException {

        // The tracker is built once and kept across restarts; if the factory gives null, start
        // returns early without calling super.start.
        if (tracker == null) {

            tracker = (TagDirectionTracker) ClassFactoryManager.getGlobal().getInstance("TAG_DIRECTION_ALG");

            if (tracker == null) {
                String msg = "Device[" + device.getID() + "] error starting Tag Tracker algorithm. Class cannot be instantiated.";
                log.error(msg);
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, device, msg, null), true, 10 * 1000L);
                return;
            }
        }

        // Settings reach the tracker only for SequenceDirectionTracker, which also gets firstTs
        // set to now and calTimeSecs forced to 0; other trackers receive just the device id.
        if (tracker instanceof SequenceDirectionTracker) {

            ((SequenceDirectionTracker) tracker).setAntennaNo(antennaNo);
            ((SequenceDirectionTracker) tracker).setTimeWindowsSecs(timeWindowSecs);
            ((SequenceDirectionTracker) tracker).setUseAntennaPort(useAntennaPort);
            ((SequenceDirectionTracker) tracker).setUniqueAntennaPort(uniqueAntennaPort);
            ((SequenceDirectionTracker) tracker).setADConf(trackerADConf);
            ((SequenceDirectionTracker) tracker).firstTs = System.currentTimeMillis();
            ((SequenceDirectionTracker) tracker).calTimeSecs = 0;

            log.info("Tracker settings. Antennas: " + antennaNo + ". Time window: " + timeWindowSecs + " s. Use port: "
                    + useAntennaPort + ". Unique port: " + uniqueAntennaPort + " ADConf: " + trackerADConf);
        }

        tracker.setDevice(device.getID());
        tracker.start();

        // Filter and calibration flags are reset on every start.
        filterOn = false;
        filterOnTime = 0;
        filterOffTime = 0;
        calEnd = false;

        // The counter is looked up only for a non-empty id other than NONE; a null result is
        // treated like no counter.
        if (ObjectHelper.isNotVoid(peopleCounterID) && !PEOPLE_COUNTER_ID_NONE.equals(peopleCounterID)) {

            peopleCounter = DeviceManager.getGlobal().getPeopleCounterMgm().getInstance(peopleCounterID);

        } else {

            peopleCounter = null;
        }

        super.start();

        // Taken after super.start returns.
        startTime = System.nanoTime();
    }

    @Override
    public void stop() {

        super.stop();

        if (tracker != null) {
            tracker.stopAndResetState();
        }

        // Only a ThingMagicOEM reader yields a TMSerialReader; other readers are left untouched.
        TMSerialReader tm = getTMSerialReader();
        if(tm!=null) {
            tm.doTrackFilter=false;
        }
    }

    boolean filterOn = false;
    boolean calEnd = false;
    long filterOnTime, filterOffTime;
    /**
     * Both minimum times are 10 s expressed in nanoseconds.
     */
    long filterOnMinTime = TimeUnit.SECONDS.toNanos(10), filterOffMinTime = TimeUnit.SECONDS.toNanos(10);

    /**
     * FIFO queue of tracker-accepted tags awaiting the people-counter offset; oldest at index 0.
     */
    List<TagDataX> delayedTagsList = new ArrayList<TagDataX>();
    /**
     * The size check in handleRead is "greater than", so the queue can reach 17 tags: at 16 one
     * more is added, at 17 the tag is discarded.
     */
    int maxDelayed = 16;
    /**
     * Limits queue draining to once per 100 ms of wall-clock time.
     */
    long lastChecked = 0L;

    @Override
    public void handleRead(RFIDReader reader, TagDataX tag) {

        // A null tag passes this check so the delay queue can still drain; a rejected tag returns
        // before draining.
        if (tag != null && !acceptsTag(tag)) {
            return;
        }

        // process delayed tags whose offset has elapsed
        if (peopleCounter != null && peopleCounterOffset > 0) {
            long now = System.currentTimeMillis();
            if (now - lastChecked > 100L) {
                if (peopleCounter.isAlive() && delayedTagsList.size() > 0) {
                    // Oldest tags are at the head of the list and are handled first. The finally
                    // block removes a tag even if handling it throws.
                    while (!delayedTagsList.isEmpty()) {
                        TagDataX delayed = delayedTagsList.get(0);
                        // Tag timestamps are compared in milliseconds: with offset 500, a tag
                        // stamped at 1000 is handled on the first check after 1500.
                        if (now - delayed.getTimestamp() > peopleCounterOffset) {
                            try {
                                handleCounterAlarm(delayed, peopleCounterOffset);
                            } finally {
                                delayedTagsList.remove(0);
                            }
                        } else {
                            break;
                        }
                    }
                }
                lastChecked = now;
            }
        }

        // Only tags the tracker accepts can raise an alarm.
        if (tag != null && tracker != null && tracker.update(tag)) {

            // If People Counter is active
            if (peopleCounter != null && peopleCounter.isAlive()) {
                // Peoplecounter Offset is configured?
                if (peopleCounterOffset <= 0) {
                    // no --> without offset ==> realtime monitor
                    handleCounterAlarm(tag, 0);
                } else {
                    // yes ==> delay the tag for offset ms
                    if (delayedTagsList.size() > maxDelayed) {
                        log.info("Tag discarded, queue has already maximum size. Tag: " + tag.getEPC().toHexString());
                    } else {
                        log.info("Added tag for later evaluation with peoplecounter. Tag: "
                                + tag.getEPC().toHexString());
                        delayedTagsList.add(tag);
                    }
                }
            } else {
                // tracker found a valid tag and peoplecounter is not available
                processPossibleAlarm(tag);
            }
        }
    }

    /**
     * NONE masks the alarm; ACTIVITY and UNINITIALIZED both proceed; any other value does nothing.
     * offset is only logged.
     */
    private void handleCounterAlarm(TagDataX tag, int offset) {
        PeopleCounterInstance.AreaActivity activity = peopleCounter.areaHasActivity(null, peopleCounterWindow, 0L);
        if (PeopleCounterInstance.AreaActivity.NONE == activity) {
            // No activity in the area, the alarm is masked
            log.info("Alarm masked by peoplecounter(activity=" + 0 + "). Tag: " + tag.getEPC().toHexString());
        } else if (PeopleCounterInstance.AreaActivity.ACTIVITY == activity) {
            log.info("Alarm generated by peoplecounter (activity=" + activity + ",delay:" + offset + ")");
            processPossibleAlarm(tag);
        } else if (PeopleCounterInstance.AreaActivity.UNINITIALIZED == activity) {
            // peoplecounter has not yet been initialized
            log.info("Alarm generated by peoplecounter (activity=" + activity + ",delay:" + offset + ")");
            processPossibleAlarm(tag);
        }
    }

    /**
     * Subclasses can override this step; by default it sends the alarm through handleAlarm.
     */
    protected void processPossibleAlarm(TagDataX tag) {
        handleAlarm(tag);
    }

    private TMSerialReader getTMSerialReader() {
        if (device.getReader() instanceof ThingMagicOEM) {
            return ((TMSerialReader) ((ThingMagicOEM) device.getReader()).getInternal());
        }
        return null;
    }

    @Override
    public Map toXMap() {
        // Writes eight settings over the base map; calTimeSecs is not written, so it comes only
        // from configuration.
        Map m = super.toXMap();

        XMLMarshallableUtil.setInt(m, "antennaNo", antennaNo);
        XMLMarshallableUtil.setInt(m, "timeWindowSecs", timeWindowSecs);
        XMLMarshallableUtil.setBoolean(m, "useAntennaPort", useAntennaPort);
        XMLMarshallableUtil.setBoolean(m, "uniqueAntennaPort", uniqueAntennaPort);
        XMLMarshallableUtil.setString(m, "trackerADConf", trackerADConf);
        XMLMarshallableUtil.setString(m, "peopleCounterID", peopleCounterID);
        XMLMarshallableUtil.setInt(m, "peopleCounterOffset", peopleCounterOffset);
        XMLMarshallableUtil.setInt(m, "peopleCounterWindow", peopleCounterWindow);

        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        // Uses the same defaults as onInit; trackerADConf defaults to null.
        antennaNo = XMLMarshallableUtil.getInt(m, "antennaNo", 4);
        timeWindowSecs = XMLMarshallableUtil.getInt(m, "timeWindowSecs", DEF_TIME_WINDOW_SECS);
        useAntennaPort = XMLMarshallableUtil.getBoolean(m, "useAntennaPort", false);
        uniqueAntennaPort = XMLMarshallableUtil.getBoolean(m, "uniqueAntennaPort", false);
        trackerADConf = XMLMarshallableUtil.getString(m, "trackerADConf", null);
        peopleCounterID = XMLMarshallableUtil.getString(m, "peopleCounterID", PEOPLE_COUNTER_ID_NONE);
        peopleCounterOffset = XMLMarshallableUtil.getInt(m, "peopleCounterOffset", 0);
        peopleCounterWindow = XMLMarshallableUtil.getInt(m, "peopleCounterWindow", 1000);
    }
}
