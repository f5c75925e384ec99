/*
 * Turns inventories of tag reads and device events into CSV rows and writes them to disk on a
 * background thread. process and synchProcess pass each inventory's reads through processInternal
 * into readQueue. notify filters device events by sendable class and blocked type, then
 * addEventToQueue puts them on eventQueue. Each producer signals allEmpty under lock so the
 * CSVQueueProcessor thread wakes, drains both queues into the in-memory exporter and flushes it to
 * a file at most once per writePeriod. An optional time-limited cache drops repeated reads and
 * alarms for the same EPC, and a cron callback logs throughput. onInit or fromXMap must run before
 * data arrives, because init starts the writer thread and builds the header and column arrays.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.mutil.MathUtil;
import com.welmevio.os.OSUtil;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.CSVUtil;
import com.welmevio.util.InventoryCoreUtil;
import com.welmevio.util.InventoryUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ProcessorUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.cache.SelfCleaningObjectCache;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.jctools.queues.SpscArrayQueue;

/**
 * Exporter of inventory processing into CSV file
 */

public class CSVExporterInventoryProcessorX extends SlaveInventoryProcessor
        implements CronCallback, EventListener {

    /**
     * Logging
     */
    private static ClassLog log = ClassLogFactory.getLog("[CSV]");

    /**
     * Max queue depth
     */
    private static final int MAX_QUEUE_SIZES = ConfigurationHelper.getGlobal().getIntX("com.welmevio.cvs.MaxQueueSize","com.welmevio.cvs.MaxQueueSize",2048);
    /**
     * CSV base file name
     */
    private String baseName;
    /**
     * CSV date format
     */
    private String dateFormat;
    /**
     * Serial
     */
    private String serial;
    /**
     * cron specification
     */
    private String cronSpec;
    /**
     * EPC encoding
     */
    private String epcEncoding;
    /**
     * Columns
     */
    private List<String> columns = null;
    /**
     * cron handler
     */
    private CronHandler cronHandler;
    /**
     * Event types that will be exported, by event type class; an empty
     * collection means all types of that class are sendable
     */
    private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
    /**
     * Blocked message types
     */
    private java.util.Set<String> blockedMessageTypes;
    /**
     * Conditions
     */
    final Lock lock = new ReentrantLock();
    /**
     * The writer thread waits on this condition while nothing is pending, and producers signal it
     * after queuing data. Signal and await are only called while holding lock, as Condition
     * requires.
     */
    final Condition allEmpty = lock.newCondition();
    /**
     * Inner exporter
     */
    private CSVExporter exporter = new InMemoryCSVExporter() {

        // Resolves header strings through CSVUtil.Header.valueOf, so each configured column name
        // must match a name that valueOf accepts.
        @Override
        public CSVExporter.CSVHeader fromString(String s) {
            return CSVUtil.Header.valueOf(s);
        }
    };
    /**
     * Add default CSVExport column information
     */
    private boolean addDefaultCSVColumns;
    /**
     * Should CSV export all reads
     */
    private boolean exportAllReads;
    /**
     * Event Queue
     */
    private Queue<EventBase> eventQueue = new SpscArrayQueue(MAX_QUEUE_SIZES);
    /**
     * Holds reads separately from eventQueue so the writer can drain events first and reads second
     * in each cycle.
     */
    private Queue<ReadEvent> readQueue = new SpscArrayQueue(MAX_QUEUE_SIZES);
    /**
     * Queue processor
     */
    private CSVQueueProcessor queueProcessor = null;
    /**
     * Cache for writes, prevent storing too much
     */
    private ObjectCache<String, Byte> csvCache;
    /**
     * Duplicate-suppression window passed to the cache put. A value of zero or less disables
     * suppression, and csvCache is then never created.
     */
    private int csvCacheTime;
    /**
     * Built in init from columns, together with ids, so exportRow does not have to resolve column
     * names for every row.
     */
    private String[] contextIds;
    private TagDataValueId[] ids;
    /**
     * Milliseconds, used three ways by the writer thread: as its sleep between cycles, as its wait
     * timeout, and as the minimum gap between file writes.
     */
    private long writePeriod;
    /**
     * Set only when baseName is non-empty. With createNewFile it serves as the path template for
     * the per-flush files.
     */
    private File csvFile;
    /**
     * Period given to the self-cleaning cache wrapper. init clamps it to between 1000 and 10000.
     */
    private int cacheSelfCleaning;
    /**
     * Some monitoring tools
     */
    private ThroughputX th = ThroughputX.getThroughput(5000);
    /**
     * inReads and inEvents count items accepted into the queues, while th counts exported rows and
     * events.
     */
    private ThroughputX inReads = ThroughputX.getThroughput(5000);
    private ThroughputX inEvents = ThroughputX.getThroughput(5000);
    /**
     * lastReads and lastEvents hold the totals from the last stats log, so callback only logs when
     * a total has moved.
     */
    private long exportedEvents, exportedReads, lastReads, lastEvents;

    /**
     * When true, each flush goes to a new file built from csvFile, serial and dateFormat. When
     * false, rows are appended to csvFile.
     */
    private boolean createNewFile;

    /**
     * On init callback
     */
    @Override
    public void onInit() {
        // The superclass sets up its state first, including the configuration helper read on the
        // next line.
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        //add events to handle
        java.util.List<Map> l = ch.getList(new String[]{"sendableEvents", "xsendableEvents",
                    "ysendableEvents", "zsendableEvents"},
                new String[]{"sendableEvent", "xsendableEvent",
                    "ysendableEvent", "zsendableEvent"});
        // Each entry names an eventTypeClass and a comma-separated eventType list. A class that
        // fails to load only skips its own entry, and the error is logged.
        if (l != null) {
            for (Map m : l) {
                try {
                    String eventTypeClass = (String) m.get("eventTypeClass");
                    Class clazz = Class.forName(eventTypeClass);
                    String eventType = (String) m.get("eventType");
                    List<String> list = StringUtil.toList(eventType, ",");
                    // An empty list marks every type of that class as sendable (see isSendable). A
                    // null result from the list parse is therefore stored as an empty list.
                    eventTypes.put(clazz, (list != null) ? list : Collections.EMPTY_LIST);
                } catch (Exception e) {
                    log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: " + m.get("eventTypeClass") +
                            ". Error message: " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                }
            }

        }

        //blocked message list
        String s = ch.getString("blockedMessages");
        // blockedMessageTypes is never left null, so isBlocked can call contains without a check.
        if (!ObjectHelper.isVoid(s)) {
            blockedMessageTypes = StringUtil.toSet(s, ",");
        } else {
            blockedMessageTypes = Collections.EMPTY_SET;
        }

        //get values
        dateFormat = ch.getString("dateFormat", "yyyyMMdd_HHmm_ss_SSS");
        // Falls back to the default columns when the key is absent or its value parses to null.
        if (ch.existsKey("columns")) {
            columns = StringUtil.toList(ch.getString("columns"), ",");
            if (columns == null) {
                columns = CSVUtil.DEFAULT_COLUMNS;
            }
        } else {
            columns = CSVUtil.DEFAULT_COLUMNS;
        }
        // The path may contain system-property references. Its parent directory is created up
        // front so later exports can write there.
        baseName = StringUtil.replaceSystemProperties (ch.getString("csvFile"));
        FileUtil.makeSureDirectoryExists (new File (baseName).getParentFile());
        // Six random uppercase letters, created once per initialisation and passed into each
        // new-file name to keep this instance's files distinct.
        serial = StringUtil.generateRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);

        addDefaultCSVColumns = ch.getBoolean("addDefaultCSVColumns", true);
        // Defaults to true, meaning one row per individual read rather than one aggregated row per
        // tag.
        exportAllReads = ch.getBooleanX("exportAllReads", "com.welmevio.csv.ExportAllReads", true);
        // The default schedule fires every ten minutes, which drives the stats logging in
        // callback.
        cronSpec = ch.getString("cronSpec", "0,10,20,30,40,50 * * * *");
        epcEncoding = ch.getString("encoding");
        if (ObjectHelper.isVoid(epcEncoding)) {
            epcEncoding = TagUtil.epcEncoding;
        }
        // The default of -1 leaves duplicate suppression off.
        csvCacheTime = ch.getInt("csvCacheTime", -1);
        writePeriod = ch.getInt("writePeriod", 1500);
        cacheSelfCleaning = ch.getInt("cacheSelfCleaning", 3000);
        createNewFile = ch.getBoolean("createNewFile",false);

        // Builds runtime state from the values just read. fromXMap calls it again after
        // deserialising.
        init();
    }

    /**
     * Can run more than once. The cron handler is removed and registered again, while the writer
     * thread is started only the first time, so repeated calls do not spawn extra threads.
     */
    private void init() {

        //cron
        if (cronHandler != null) {
            CronManager.getGlobal().removeSpecification(cronHandler);
            cronHandler = null;
        }
        // After the removal above, cronHandler is null here, so registration depends only on
        // cronSpec being set.
        if ((cronSpec != null) && (cronHandler == null)) {
            cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
        }

        //queue for event processing
        if (queueProcessor == null) {
            queueProcessor = new CSVQueueProcessor();
            queueProcessor.start();
        }

        //self cleaning cache
        cacheSelfCleaning = MathUtil.limit(cacheSelfCleaning, 1000, 10000);
        // Created only when suppression is on and no cache exists yet, so processInternal and
        // addEventToQueue can rely on csvCache whenever csvCacheTime > 0.
        if (csvCacheTime > 0 && csvCache == null) {
            csvCache = ObjectCacheManager.getNew("CSV_TAG_READ", "CSV_TAG_READ");
        }

        //initialize context id and tag data value ids arrays for performance
        if ((columns != null) && (columns.size() > 0)) {
            contextIds = ProcessorUtil.getContextIds(columns, false, addDefaultCSVColumns);
            ids = ProcessorUtil.getTagDataValueIds(columns, addDefaultCSVColumns);

            String[] header = new String[columns.size()];
            // Copies the column list into an array in order, so the header columns match the order
            // used by contextIds and ids.
            for (int i = 0; i < columns.size(); i++) {
                header[i] = columns.get(i);
            }
            exporter.addHeader(header);
        }

        //CSV filename
        if (ObjectHelper.isNotVoid (baseName)) {
            csvFile = new File (baseName);
        }
    }

    /**
     * SlaveProcessor process
     * @param inv
     */
    @Override
    public void process(Inventory inv) throws Exception {
        // When disabled, the inventory passes straight to the slave and nothing is queued.
        if (!enabled) {
            if (slave != null) {
                slave.process(inv);
            }
            return;
        }

        //process inventory
        long ts = System.nanoTime();
        processInternal(inv);
        // Converts nanoseconds to milliseconds. For example, 150,000,000 ns becomes 150 ms, which
        // exceeds the 100 ms limit and logs a warning at most once a minute.
        ts = (System.nanoTime() - ts) / 1000000;

        //warn if long time way used
        if (ts > 100 && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TT", LogUtil.MINUTE_IN_MILLIS)) {
            log.warn(this.getClass().getName() + " the time used in processing data[" + inv.size() + "] " + ts + " ms. is larger than the threshold: " + 100);
        }

        // The slave receives the inventory after its reads are queued, not after they are written
        // to a file.
        if (slave != null) {
            slave.process(inv);
        }
    }

    /**
     * InvenotryProcessor
     * @param inv
     * @param slavePropagate
     * @return
     */
    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
        // Same disabled pass-through as process, except that the slave is only called when
        // slavePropagate is set, and the inventory is returned unchanged.
        if (!enabled) {
            if ((slave != null) && slavePropagate) {
                return slave.synchProcess(inv, slavePropagate);
            }
            return inv;
        }

        //process
        processInternal(inv);

        //to slave
        if ((slave != null) && slavePropagate) {
            return slave.synchProcess(inv, slavePropagate);
        }
        return inv;
    }

    private void processInternal(Inventory inv) throws IOException {
        // An empty inventory queues nothing and does not wake the writer.
        if (inv.getItems().size() > 0) {

            if (debug) {
                log.info("inventory: " + InventoryUtil.printInv(inv));
            }

            //too little listener
            if (readQueue.size() > MAX_QUEUE_SIZES) {
                // If this branch is taken, the whole inventory is dropped, and the warning appears
                // at most once every 30 minutes (1800000 ms).
                if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "EQ", 1800000)) {
                    log.warn("Read queue is full. Something may be wrong?");
                }
                return;
            }

            //process
            for (ReadEvent re : inv.getItems().values()) {

                //to cache?
                if (csvCacheTime > 0) {

                    //write cache if tag not in cache
                    String key = getCacheKey(DeviceEvent.EventType.TAG_READ, re.getEPC());
                    // The key is the TAG_READ type followed by "." and the EPC. A read whose key
                    // is still cached is skipped; otherwise the key is stored for csvCacheTime.
                    if (csvCache.get(key) != null) {
                        continue;
                    }
                    csvCache.put(key, (byte) 0, csvCacheTime);
                }

                //process read
                inReads.hit();

                //offer
                if (!readQueue.offer(re)) {
                    // offer returns false when the queue is full, and that read is lost with only
                    // a warning.
                    log.warn("Queue size exceeded. Read not queued: " + re);
                }
            }

            //wake up
            lock.lock();
            try {
                // A single signal wakes the writer early instead of letting its timed wait run
                // out.
                allEmpty.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    private String getCacheKey(DeviceEvent.EventType type, String ctx) {
        // Builds keys of the form "<type>.<context>". Reads and alarms share one cache, and the
        // type prefix keeps their keys apart.
        return type + "." + ctx;
    }

    private String getCacheKey(EventBaseType type,TagAlarmEvent event) {
        return type + "." + event.getEPC();
    }

    /**
     * Runs on the writer thread. With exportAllReads, a tag read 3 times gives 3 rows, each at its
     * own index with a count of 1, and exportedReads rises by 3. Without it, one row at index 0
     * carries a count of 3 and exportedReads rises by 1.
     */
    private void processReadEvent(ReadEvent re) {
        if (exportAllReads) {

            //create row for each read
            int n = re.getFirst().getLength();
            for (int i = 0; i < n; i++) {
                InventoryCoreUtil.exportRow(exporter,
                        re.getFirst(), i, re.getDeviceId(), (re.getLocatedData() == null) ? null : re.getLocatedData().getLocation(), epcEncoding, true, false,
                        columns, contextIds, ids, 1, DeviceEvent.EventType.TAG_READ);
                if (verbose) {
                    log.info("Exported EPC[" + re.getEPC() +
                            ", ant: " + re.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT, i) +
                            ",ts:" + re.getFirst().getDataForId(TagDataValueId.TIME_STAMP, i) + "]");
                }
            }

            th.hit(re.getFirst().getLength());
            exportedReads += re.getFirst().getLength();
        } else {

            //aggregate all reads into one row
            InventoryCoreUtil.exportRow(exporter,
                    re.getFirst(), 0, re.getDeviceId(), (re.getLocatedData() == null) ? null : re.getLocatedData().getLocation(), epcEncoding, true, false,
                    columns, contextIds, ids, re.getFirst().getLength(), DeviceEvent.EventType.TAG_READ);
            if (verbose) {
                log.info("Exported EPC[" + re.getEPC() +
                        ", ant: " + re.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT) +
                        ",ts:" + re.getFirst().getDataForId(TagDataValueId.TIME_STAMP) + "]");
            }
            th.hit();
            exportedReads += 1;
        }
    }

    /**
     * Runs on the writer thread for each queued event. A multi-event is unpacked so that each
     * contained event becomes its own row.
     */
    private void processEvent(EventBase event) {
        if (!enabled) {
            return;
        }
        long ts = System.currentTimeMillis();
        // notify and addEventToQueue only queue DeviceEvent instances.
        DeviceEvent de = (DeviceEvent) event;
        try {
            if (DeviceMultiEvent.EventType.MULTI_EVENT.equals(event.getType())) {
                DeviceMultiEvent me = (DeviceMultiEvent) event;
                for (DeviceEvent tmp : me.getEvents()) {
                    storeEvent(tmp);
                    th.hit();
                    exportedEvents += 1;
                }
            } else {
                storeEvent(de);
                th.hit();
                exportedEvents += 1;
            }
        } catch (Exception e) {
            // An exception stops the remaining contained events of that multi-event but not later
            // queued events.
            log.error("Error sending event to", e);
        }

        ts = System.currentTimeMillis() - ts;
        // Reports an event whose export took more than 200 ms.
        if (ts > 200) {
            log.info("Total time: " + ts);
        }
    }

    /**
     * Appends one event row to the in-memory exporter with no count (0). It returns true on every
     * path.
     */
    private boolean storeEvent(DeviceEvent event) {
        InventoryCoreUtil.exportEvent(exporter, event, epcEncoding, true, 0);
        return true;
    }

    /**
     * Callback
     * @param handler
     * @return
     */
    public boolean callback(CronHandler handler) {
        // Logs only when the read or event totals have changed since the last log. queue sizes
        // show how much is still waiting for the writer.
        if (lastReads != exportedReads || lastEvents != exportedEvents) {
            log.info("[STATS] "
                    + "Total reads " + exportedReads + ". "
                    + "Total events " + exportedEvents + " "
                    + "Exported lines/s: " + MathUtil.roundTwoDecimals(th.getThroughput()) + " "
                    + "Reads (in: " + inReads.getThroughput() + " msg/s) queued: " + readQueue.size() + ". "
                    + "Event (in: " + inEvents.getThroughput() + " msg/s) queued: " + eventQueue.size());
            lastReads = exportedReads;
            lastEvents = exportedEvents;
        }
        return false;
    }

    @Override
    public Map toXMap() {
        // Writes the file, format, schedule, encoding and cache settings. Columns and the other
        // flags are not part of this map.
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "csvFile", baseName);
        XMLMarshallableUtil.setString(m, "dateFormat", dateFormat);
        XMLMarshallableUtil.setString(m, "cronSpec", cronSpec);
        XMLMarshallableUtil.setString(m, "epcEncoding", epcEncoding);
        XMLMarshallableUtil.setInt(m, "csvCacheTime", csvCacheTime);
        XMLMarshallableUtil.setInt(m, "cacheSelfCleaning", cacheSelfCleaning);
        return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        // Missing cache values fall back to the same defaults as onInit, -1 and 3000.
        baseName = XMLMarshallableUtil.getString(m, "csvFile");
        cronSpec = XMLMarshallableUtil.getString(m, "cronSpec");
        dateFormat = XMLMarshallableUtil.getString(m, "dateFormat");
        epcEncoding = XMLMarshallableUtil.getString(m, "epcEncoding");
        csvCacheTime = XMLMarshallableUtil.getInt(m, "csvCacheTime", -1);
        cacheSelfCleaning = XMLMarshallableUtil.getInt(m, "cacheSelfCleaning", 3000);
        // Unlike init, this path wraps the new cache in a SelfCleaningObjectCache, using
        // cacheSelfCleaning as it was read, before init clamps it.
        if (csvCacheTime > 0 && csvCache == null) {
            csvCache = ObjectCacheManager.getNew("CSV_TAG_READ", "CSV_TAG_READ");
            csvCache = (ObjectCache) new SelfCleaningObjectCache(csvCache, cacheSelfCleaning);
        }
        // Columns are replaced only when the key is present, so an older list otherwise stays in
        // use for the header rebuilt by init.
        if (m.containsKey("columns")) {
            columns = StringUtil.toList(XMLMarshallableUtil.getString(m, "columns"), ",");
        }
        init();
    }

    /**
     * Check if blocked
     * @param m
     * @return
     */
    private boolean isBlocked(DeviceEvent m) {
        //check if defined
        String type = m.getType().toString();
        // Checks the event's own type name. For an EventMessage, the wrapped event's type is also
        // checked, and a match on either blocks the event.
        if (blockedMessageTypes.contains(type)) {
            return true;
        }

        //if message check too
        if (m instanceof EventMessage) {
            type = ((EventMessage) m).getEvent().getType().toString();
            return blockedMessageTypes.contains(type);
        }
        return false;
    }

    private boolean isSendable(AdvanNetEvent de) {
        // Looks up by the class of the event's type object. An unlisted class is never sendable,
        // an empty list allows every type of that class, and otherwise the type's name must appear
        // in the list.
        Collection<String> col = eventTypes.get(de.getType().getClass());
        if (col != null) {
            if (col.size() == 0) {
                return true;
            }
            return col.contains(de.getType().toString());
        }
        return false;
    }

    /**
     * Queue sendable, non blocked device events for export if enabled.
     * @param event
     */
    public void notify(EventBase event) {
        if (!enabled) {
            return;
        }
        // Before init has created the writer thread, events are dropped silently.
        if (queueProcessor != null) {

            //validate event
            if (!(event instanceof DeviceEvent)) {
                log.warn("Unsupported event type: " + event);
                return;
            }
            DeviceEvent de = (DeviceEvent) event;

            //distribute
            boolean added = false;

            // Sendability is judged on the outer event. For a multi-event, only the contained
            // events are then checked against the blocked list and queued one by one.
            if (isSendable(de)) {
                try {
                    if (DeviceMultiEvent.EventType.MULTI_EVENT.equals(event.getType())) {
                        DeviceMultiEvent me = (DeviceMultiEvent) event;
                        for (DeviceEvent tmp : me.getEvents()) {

                            //do not add blocked messages
                            if (!isBlocked(tmp)) {
                                if (addEventToQueue(tmp)) {
                                    added = true;
                                }
                            }
                        }
                    } else {

                        //do not add blocked messages
                        if (!isBlocked(de)) {
                            if (addEventToQueue(de)) {
                                added = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Error processing event", e);
                }
            }

            //wake up
            if (added) {
                lock.lock();
                try {
                    allEmpty.signal();
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Add event into queue; when csvCacheTime is set, tag events of the same type for the same EPC
     * are only added once within that time.
     *
     * @param event
     * @return true if event was processed and added to queue
     */
    private boolean addEventToQueue(EventBase event) {
        if (!(event instanceof DeviceEvent)) {
            log.warn("Unsupported event type: " + event);
            return false;
        }

        //too little listener
        if (eventQueue.size() >= MAX_QUEUE_SIZES) {
            if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "EQ", 1800000)) {
                log.warn("Event queue is full. Something may be wrong?");
            }
            return false;
        }
        if (debug) {
            log.info("Adde event[" + event.getType() + "]: " + event);
        }

        //not tae?
        if (event instanceof TagAlarmEvent) {
            TagAlarmEvent tae = (TagAlarmEvent) event;
            if (tae.containsEPC()) {
                String key = getCacheKey(event.getType(), tae);
                if (csvCacheTime > 0) {
                    // A duplicate inside the window returns false, so notify does not count it as
                    // added.
                    if (csvCache.get(key) == null) {
                        csvCache.put(key, (byte) 0, csvCacheTime);
                        inEvents.hit();
                        eventQueue.add(event);
                        return true;
                    }
                    return false;
                } else {
                    //process event
                    inEvents.hit();
                    eventQueue.add(event);
                    return true;
                }
            } else {
                //add it
                inEvents.hit();
                eventQueue.add(event);
                return true;
            }
        } else {
            //add it
            inEvents.hit();
            eventQueue.add(event);
            return true;
        }
    }

    @Override
    public void dispose() {
        // Sets the writer's stop flag and wakes it. A cycle already in progress finishes before
        // the thread exits.
        super.dispose();
        if (queueProcessor != null) {
            queueProcessor.shutdown();
        }
    }

    /**
     * Processor
     */
    private class CSVQueueProcessor extends Thread {

        /**
         * Checked at the top of each cycle and after each wait.
         */
        boolean shutdown = false;
        /**
         * Updated after each successful write and used to space file writes at least writePeriod
         * apart.
         */
        long lastWriteNs;
        /**
         * Passed as the last export argument for appends. It is true until the first append
         * succeeds and false after that.
         */
        boolean firstWrite = true;

        void shutdown() {
            shutdown = true;
            lock.lock();
            try {
                allEmpty.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void run() {
            // Each cycle does the same steps in order. It sleeps writePeriod so data can pile up,
            // waits while nothing is pending, drains events and then reads into the exporter, and
            // writes the file if writePeriod has passed since the last write.
            while (!shutdown) {
                //let data accumulate before writing
                try {
                    Thread.sleep(writePeriod);
                } catch (InterruptedException e) {
                    return;
                }

                //wait until there is something to process
                while (exporter.getLength() == 0 && eventQueue.isEmpty() && readQueue.isEmpty()) {
                    lock.lock();
                    try {
                        allEmpty.await(writePeriod, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    } finally {
                        lock.unlock();
                    }

                    if (shutdown) {
                        return;
                    }
                }

                //send read events
                try {

                    //export all queued events
                    EventBase eb = null;
                    // Draining events first means that, within one batch, event rows come before
                    // read rows.
                    while ((eb = eventQueue.poll()) != null) {
                        processEvent(eb);
                    }

                    //process read event
                    ReadEvent re = null;
                    while ((re = readQueue.poll()) != null) {
                        processReadEvent(re);
                    }

                    //period written?
                    if (System.nanoTime() - lastWriteNs > writePeriod * 1000000) {

                        //write to CSV
                        if (createNewFile) {
                            // Each flush writes to a new file named from the csvFile path, serial
                            // and dateFormat. The true last argument is passed on every such
                            // write.
                            File f = ProcessorUtil.getCSVTmpFile(csvFile.getAbsolutePath(),
                                    serial, dateFormat, null);
                            if (verbose) {
                                log.info ("Exported file: " + f.getAbsolutePath());
                            }
                            exporter.export(f, false, true);
                        } else {
                            exporter.export(csvFile, true, firstWrite);
                            if (verbose) {
                                log.info ("Exported file: " + csvFile.getAbsolutePath());
                            }
                        }

                        // On Linux ARM the OS buffers are flushed to disk after each write. A
                        // failed sync is only logged.
                        if (OSUtil.IS_LINUX_ARM) {
                            try {
                                OSUtil.runOSCommandX("sync");
                            } catch (IOException e) {
                                log.error ("Error syncing disks",e);
                            }
                        }

                        //clear data
                        exporter.clearData();
                        firstWrite = false;
                        lastWriteNs = System.nanoTime();
                    }
                } catch (OutOfMemoryError e) {
                    log.fatal(e.getMessage(), e);
                    // Out-of-memory stops the whole process with exit code 45. Any other Throwable
                    // is logged, and the loop continues.
                    System.exit(45);
                } catch (Throwable e) {
                    log.error("", e);
                }
            }
        }
    }
}
