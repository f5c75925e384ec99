/*
 * Overwrites the start of each tag's EPC with the configured hex mask and raises a tag alarm event
 * when a read tag already carries the mask or has just received it. With epcBankLocked true (the
 * default), start wakes a private EPCChanger thread that polls the reader and passes each tag to
 * callback, which writes the mask to that tag alone. With epcBankLocked false, getReadContext
 * places the write op in the read context as TAG_OP, and the inherited start runs the inventory
 * that performs it. tmpCache, keyed by cleaned EPC, keeps a tag from being written or alarmed
 * again for 20 s after success and 30 s after a write error. getEnable only picks the alarm event
 * type and the wording of error messages.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceNotifier;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.filter.EPCBasedTagFilter;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.op.WriteDataOp;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ReaderUtil;
import com.welmevio.util.TagDataUtil;

import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Read mode that writes the EPC mask over the start of the EPC of tags that
 * do not carry it yet.
 */
public abstract class EPCSetReadMode extends EPCAlarmReadModeSupport {

    /**
     * Created by the first start and then reused. stop only clears its threadStart flag, so the
     * same thread carries over between stop and start.
     */
    private EPCChanger readerThread;
    /**
     * Serves both as the data written to tags and as the prefix that matches tests against.
     */
    protected String epcMaskHex;
    protected String passwordHex;
    /**
     * Parsed from passwordHex. onInit and fromXMap set it to 0 when parsing fails, while
     * getReadContext and the changer loop keep the previous value.
     */
    protected int password;
    /**
     * Rebuilt by every getReadContext call. The changer path runs it per tag, and the unlocked
     * path hands it to the inventory.
     */
    private WriteDataOp writeData;
    /**
     * Holds an entry per recently handled EPC, with an expiry time. While the entry exists,
     * callback forwards the read without writing or alarming again.
     */
    private ObjectCache tmpCache;
    /**
     * True means writes are issued per tag from callback. False means the write runs inside the
     * inventory, and start and stop delegate to the superclass.
     */
    private boolean epcBankLocked;
    /**
     * Taken from the device's antennas on each start. The changer passes them to the reader as
     * INV_ANTENNAS.
     */
    private int[] ports;

    public EPCSetReadMode(RFIDOperationMode mode) {
        super(mode);
    }

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        epcBankLocked = ch.getBoolean("epcBankLocked", true);
        epcMaskHex = ch.getString("epcMaskHex", "0x0000");
        verify(filterMaskBitLength, filterMaskHex, swFilterOnly);
        try {
            passwordHex = ch.getString("passwordHex", "0x12345678");
            password = ObjectHelper.figureOutInteger(passwordHex, 0);
        } catch (Exception e) {
            e.printStackTrace();
            password = 0;
        }
        // The cache is first created here, so callback and getReadContext depend on onInit having
        // run.
        tmpCache = ObjectCacheManager.getNew("DEFAULT", "DEFAULT");
    }

    /**
     * In this class the value only chooses TAG_ALARM_ENABLED or TAG_ALARM_DISABLED and the
     * "enabling"/"disabling" word in write error messages.
     */
    protected abstract boolean getEnable();

    protected boolean getApplyEPCGen2Filter() {
        return false;
    }

    /**
     * Turns the mask hex into the short words that WriteDataOp takes. A malformed mask throws
     * here, and getReadContext reports that as a comm problem.
     */
    protected short[] getEPCMask() throws Exception {
        return ByteUtil
                .toShortArray(HexStringX.getArrayFromHexString(epcMaskHex));
    }

    public void start() throws DeviceException {
        ports = AntennaUtil.getReaderPorts(device.getAntennas());
        running = true;

        // A new thread waits at once, because threadStart starts false. Later starts reuse it.
        if (readerThread == null) {
            readerThread = new EPCChanger();
            readerThread.start();
        }

        if (epcBankLocked) {
            cleanCache();
            // signal the changer thread to run/start
            readerThread.threadStart = true;
            // rebuild the write operation and reset the tag cache
            getReadContext(device, 0, 0);
            // The flag is set before notify, so the woken changer sees threadStart true when it
            // re-checks. notify requires holding the thread's monitor.
            synchronized (readerThread) {
                readerThread.notify();
            }
        } else {
            super.start();
        }
    }

    public void stop() {
        // In locked mode running is left as is. The changer finishes its current poll and then
        // goes back to waiting.
        if (epcBankLocked) {
            readerThread.threadStart = false;
        } else {
            super.stop();
        }
    }

    public boolean shutdown() {
        if (readerThread != null) {
            // Checked between poll cycles; a changer parked in wait() is woken below.
            readerThread.shutdown = true;
            synchronized (readerThread) {
                readerThread.notify();
            }
        }
        return super.shutdown();
    }

    @SuppressWarnings("unchecked")
    protected Map<ReaderParam, Object> getReadContext(Device dev, int mux,
            int muxSecond) {
        Map<ReaderParam, Object> params = super.getReadContext(dev, mux,
                muxSecond);
        // A zero off time is raised to 1, along with currentOffTime. Nonzero values are left
        // alone.
        if (offTime == 0) {
            offTime = 1;
            currentOffTime = 1;
        }

        // Resets the WRITEOP key that callback throttles its write error logs with, and empties
        // tmpCache so every tag becomes eligible for a write again.
        LogUtil.reset("WRITEOP");
        tmpCache.clear();

        // On failure the previous password stays in use, and building the write op still goes
        // ahead.
        try {
            password = ObjectHelper.figureOutInteger(passwordHex, 0);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass()
                    .getName();
            log.error("Device[" + device.getID()
                    + "] error getting password from: " + passwordHex);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(
                            AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                            device, "Unknown error (" + msg + ") at device: "
                                    + device.getID(), e), 0);
        }

        try {
            // write epc
            short data[] = getEPCMask();
            writeData = new WriteDataOp(EpcGen2.BANK.EPC, 2, // start of the EPC within the bank
                    data, password);
            // In locked mode the inventory carries no tag op, because callback issues the write
            // itself, tag by tag.
            if (!epcBankLocked) {
                params.put(ReaderParam.TAG_OP, writeData);
            } else {
                params.put(ReaderParam.TAG_OP, null);
            }
            params.put(ReaderParam.GEN2_ACCESS_PASSWORD, password);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass()
                    .getName();
            log.error("Device[" + device.getID()
                    + "] error preparing write operation: " + msg);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(
                            AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM,
                            device, "IO Error (" + msg + ") accessing device: "
                                    + device.getID(), e), 0);
        }
        return params;
    }

    public void callback(RFIDDeviceCallback.Event event) {
        int size = event.getReads().size();
        // Both flags cover the whole event: one qualifying read forwards every read in it, and at
        // most one alarm is sent per event.
        boolean process = false;
        boolean generateAlarm = false;

        for (int i = 0; i < size; i++) {
            TagData td = (TagData) event.getReads().get(i);
            String epc = HexStringX.cleanHex(td.getEPC());

            if (tmpCache.get(epc) != null) { // skip cached epc's
                process = true;
            } else {
                // this tag matching pattern to set alarm
                if (matches(epc)) {
                    process = true;
                    generateAlarm = true;

                    // process only once every 20 seconds
                    tmpCache.put(epc, epc, 20000);
                } else if (!epcBankLocked) {
                    // the write runs as part of the inventory
                    process = true;
                } else {
                    // process the rest but write the pattern
                    try {
                        // Targets the antenna port the tag was seen on.
                        reader
                                .setParameter(
                                        ReaderParam.TAG_OP_ANTENNA,
                                        (Integer) td
                                                .getDataForId(TagDataValueId.ANTENNA_PORT));
                        // The filter on the read EPC restricts the write to this tag.
                        reader.executeOp(writeData,
                                new EPCBasedTagFilter(td.getEPC()));

                        String cleanMask = HexStringX.cleanHex(epcMaskHex);
                        // The new EPC is computed, not read back. Mask "3008" over "1234ABCD"
                        // gives "3008ABCD". An EPC shorter than the mask is left as read.
                        if (epc.length() >= cleanMask.length()) {
                            String newEPC = cleanMask
                                    + epc.substring(cleanMask.length());
                            ((TagDataSetter) td).setTagEPC(HexStringX
                                    .getArrayFromHexString(newEPC), newEPC);
                        }

                        // process writes only every 20 seconds
                        tmpCache.put(epc, epc, 20000);

                        process = true;
                        generateAlarm = true;
                    } catch (RFIDReaderException e) {
                        // Log and status messages for write errors are limited to one per 10 s.
                        // This read leaves process unset, so an event made only of failed writes
                        // is dropped.
                        if (LogUtil.shouldLogWithTimeFrequency("WRITEOP", 10000)) {
                            String msg = "Error[" + HexStringX.printHex(HexStringX.getArrayFromInt(e.getCode())) + "] " + (getEnable() ? "enabling" : "disabling") + " EPC with pattern: " + epcMaskHex + " in " + epc 
                            		+ ". Error msg: " + ThingMagicUtil.getHumanErrorDescription(e);
                            log.warn(msg);
                            if (log.isDebugEnabled()) {
                                log.error("", e);
                            }
                            
                            AdvanNetUtil.getStatus().addMessage(
                                    AdvanNetUtil.createMessage(
                                            AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                                            device, msg, e), true, 0);
                        }

                        // attempt again in 30 seconds
                        tmpCache.put(epc, epc, 10000 * 3);
                    } catch (ParamException e) {
                        log.error("", e);
                    }
                }
            }
        }

        // When nothing qualified, the event reaches neither the device callback nor the notifier.
        if (!process) {
            return;
        }

        // if all is good, process event
        if (device instanceof RFIDDeviceCallback) {
            // track reads
            RFIDDeviceCallback parent = (RFIDDeviceCallback) device;
            parent.callback(event);
        }

        if (!(device instanceof DeviceNotifier)) {
            log.warn("Device[" + device.getID()
                    + "] parent is of invalid type: "
                    + device.getClass().getName());
        } else {
            // error events are handled without notifying the parent
            if (handleErrorEvents(event)) {
                return;
            }

            try {
                // The alarm names the device and the EPC_EAS alarm type and is sent asynchronously
                // before the event is handed to the notifier.
                if (generateAlarm) {
                    TagAlarmEvent tae = (TagAlarmEvent) AdvanNetEventUtil
                            .createEvent(TagAlarmEvent.class,
                                    getEnable() ? DeviceEvent.EventType.TAG_ALARM_ENABLED
                                            : DeviceEvent.EventType.TAG_ALARM_DISABLED);
                    tae.getContext().put("DEVICE_ID", device.getID());
                    tae.getContext().put("ALARM_TYPE",
                            AlarmEvent.AlarmType.EPC_EAS);
                    AdvanNetEventUtil.sendEvent(tae,
                            EventUtil.RUNTIME_ASYNCH_MAX_5);
                }

                updateCache(event, false);
                DeviceNotifier dn = (DeviceNotifier) device;
                dn.notify(event);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e
                        .getClass().getName();
                msg = "Device[" + device.getID() + "] error processing data: "
                        + msg;
                log.error(msg);
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                AdvanNetUtil.getStatus().addMessage(
                        AdvanNetUtil.createMessage(
                                AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                                device, msg, e), true, 0);
            }
        }
    }

    /**
     * Case-sensitive prefix test after both strings pass through cleanHex. Mask "3008" matches
     * "3008ABCD" but not "1234ABCD".
     */
    private boolean matches(String epc) {
        String cleanPattern = HexStringX.cleanHex(epcMaskHex);
        return epc.startsWith(cleanPattern);
    }

    /**
     * Runs the locked-mode poll loop. Each outer iteration either waits on this object or runs one
     * poll, and the loop ends when shutdown is set or running is false.
     */
    private class EPCChanger extends Thread {

        /**
         * Both flags are written by start, stop and shutdown on other threads and read here
         * without a lock, so they are volatile.
         */
        private volatile boolean threadStart = false;
        private volatile boolean shutdown = false;

        public void run() {
            while (!shutdown) {
                // Every path through the body ends in break or return. While threadStart stays
                // true, each outer iteration therefore performs exactly one poll.
                while (true) {
                    // After a wake the loops re-check shutdown and threadStart, so a notify without
                    // threadStart set sends it back to waiting.
                    if (!threadStart) {
                        synchronized (readerThread) {
                            try {
                                // The check is repeated under the lock because start sets
                                // threadStart before notifying while holding this monitor. A
                                // notify that lands between the unlocked check and the wait is
                                // therefore not lost.
                                if (!threadStart && !shutdown) {
                                    readerThread.wait();
                                }
                                break;
                            } catch (InterruptedException e) {
                                // interrupted: run a poll cycle right away
                            }
                        }
                    }
                    // A false running flag ends the thread instead of sending it back to wait.
                    if (!running) {
                        return;
                    }
                    try {
                        password = ObjectHelper.figureOutInteger(passwordHex, 0);
                    } catch (Exception e) {
                        String msg = e.getMessage() != null ? e.getMessage()
                                : e.getClass().getName();
                        log.error("Device[" + device.getID()
                                + "] error getting password from: "
                                + passwordHex);
                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }
                        AdvanNetUtil.getStatus().addMessage(
                                AdvanNetUtil.createMessage(
                                        AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                                        device,
                                        "Unknown error (" + msg
                                                + ") at device: "
                                                + device.getID(), e), true, 0);
                    }
                    try {
                        // Each poll lasts onTime and covers the ports captured by start.
                        reader.setParameter(ReaderParam.INV_READ_TIME, onTime);
                        reader.setParameter(ReaderParam.INV_ANTENNAS, ports);
                        List<TagData> tags = reader.poll();
                        TagDataUtil.getUniques(tags);

                        if (log.isDebugEnabled()) {
                            log.info("tag list size: ." + tags.size());
                        }
                        
                        // Every tag arrives in its own single-read TAG_READ event, so callback
                        // decides writes and alarms per tag.
                        for (TagData td : tags) {
                            EPCSetReadMode.this.callback(ReaderUtil
                                    .createEvent(RFIDDeviceCallback.Event.EventType.TAG_READ, td));
                        }
                    } catch (Exception e) {
                        // A failed poll is reported, and the loop moves on to the next cycle.
                        e.printStackTrace();
                        String msg = e.getMessage() != null ? e.getMessage()
                                : e.getClass().getName();
                        log.error("Device[" + device.getID()
                                + "] error starting device: " + msg);
                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }
                        AdvanNetUtil.getStatus().addMessage(
                                AdvanNetUtil.createMessage(
                                        AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,
                                        device,
                                        "Unknown error (" + msg
                                                + ") at device: "
                                                + device.getID(), e), true, 0);
                    }
                    break;
                }
            } // end of while
        } // end of run()
    }

    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "epcMaskHex", epcMaskHex);
        XMLMarshallableUtil.setString(m, "passwordHex", passwordHex);
        XMLMarshallableUtil.setBoolean(m, "epcBankLocked", epcBankLocked);
        return m;
    }

    /**
     * A missing epcBankLocked key means true, and a password that will not parse becomes 0. The
     * method then calls init with the new values.
     */
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        epcMaskHex = XMLMarshallableUtil.getString(m, "epcMaskHex");
        verify(filterMaskBitLength, epcMaskHex, swFilterOnly);
        try {
            passwordHex = XMLMarshallableUtil.getString(m, "passwordHex",
                    "0x12345678");
            if (m.containsKey("epcBankLocked")) {
                epcBankLocked = XMLMarshallableUtil.getBoolean(m,
                        "epcBankLocked", true);
            } else {
                epcBankLocked = true;
            }
            password = ObjectHelper.figureOutInteger(passwordHex, 0);
        } catch (Exception e) {
            e.printStackTrace();
            password = 0;
        }
        init();
    }

    public String toString() {
        // Produces the mode followed by on, off and mask, as in
        // "MODE[on:500,off:1,epcMaskHex:0x3008]".
        StringBuffer sb = new StringBuffer(getMode().toString());
        sb.append("[");
        sb.append("on:" + onTime);
        sb.append(",off:" + offTime);
        sb.append(",epcMaskHex:" + epcMaskHex);
        sb.append("]");
        return sb.toString();
    }
}
