/*
 * Exports tag reads and device events as CSV rows, using a background thread to write the file.
 * process and synchProcess run on the caller's thread: they can drop reads already seen within
 * csvCacheTime, queue each remaining ReadEvent, wake the worker and then hand the inventory to the
 * slave. notify does the same for device events after the sendable and blocked filters. The
 * CSVQueueProcessor thread drains both queues into the shared exporter and appends its rows to
 * csvFile once writePeriod has passed. onInit reads the configuration and then calls init, which
 * registers the cron stats callback, starts the worker once, builds the cache and adds the header;
 * fromXMap also ends by calling init.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.mutil.MathUtil;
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
import com.welmevio.util.ProcessorUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.Throughput;
import com.welmevio.util.cache.SelfCleaningObjectCache;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;
import com.welmevio.util.pool.PoolableUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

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

/**
 * Takes inventories through the processor chain, device events through notify as an EventListener,
 * and periodic stats calls through callback as a CronCallback.
 */
public class CSVExporterInventoryProcessorX2 extends SlaveInventoryProcessor implements CronCallback, EventListener {

	private static ClassLog log = ClassLogFactory.getLog("[CSV]");
	private String baseName; //base file name CSV
	private String dateFormat;
	private String serial;
	private boolean keepSameFile;
	private String lastFileName = null; // last file name
	private String cronSpec; // cron specification
	private String epcEncoding;
	private List<String> columns = null;
	private CronHandler cronHandler;
	private boolean keepOriginalName;
	//sendable event types by event type class
	private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	//set for the blocked values
	private Set<String> blockedMessageTypes;
	/**
	 * Monitor used only for wake-ups: producers notify on it and the worker waits on it. The
	 * queues are concurrent, so adding to them needs no lock.
	 */
	private Object lock = new Object();
	/**
	 * Collects rows between flushes, and fromString maps each configured column name to a
	 * CSVUtil.Header constant. Rows are added only on the worker thread.
	 */
	private CSVExporter exporter = new InMemoryCSVExporter(){

		@Override
		public CSVHeader fromString(String s) {
			return CSVUtil.Header.valueOf(s);
		}
		
	};
	private boolean addDefaultCSVColumns;	
	private boolean exportAllReads; //export every tag as a single line
	private Queue<EventBase> eventQueue = new ConcurrentLinkedQueue<EventBase>(); 
	private Queue<ReadEvent> readQueue = new ConcurrentLinkedQueue<ReadEvent>(); 
	private CSVQueueProcessor queueProcessor = null;
	/**
	 * Only key presence matters: a key still in the cache means the same EPC was already exported
	 * within csvCacheTime, and the stored byte is just a placeholder.
	 */
	private ObjectCache<String, Byte> csvCache;
	private int csvCacheTime;
	private int writeFailure;
	private String[] contextIds;
	private TagDataValueId[] ids;
	private long writePeriod;
	private File csvFile;
	private int cacheSelfCleaning;

	private Throughput th = Throughput.getThroughput(5*1000);
	/**
	 * Counters advanced by the worker; lastReads and lastEvents hold their values at the last
	 * logged stats so callback logs only on change.
	 */
	private long exportedEvents;
    private long exportedReads;
    private long lastReads;
    private long lastEvents;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		// Accepts the list under any of the four key pairs. Each entry names a class and a
		// comma-separated type list; a null list becomes empty, so every type of that class
		// passes. A bad class name is logged and only that entry is skipped.
		List<Map> l = ch.getList(new String[]{"sendableEvents","xsendableEvents","ysendableEvents","zsendableEvents"},
				new String[]{"sendableEvent","xsendableEvent","ysendableEvent","zsendableEvent"});
		if (l != null) {
			for(Map m : l) {
				try {
					String eventTypeClass = (String) m.get("eventTypeClass");
					Class clazz = Class.forName(eventTypeClass);
					String eventType = (String) m.get("eventType");
					List<String> list = StringUtil.toList(eventType, ",");
					eventTypes.put(clazz, list != null ? list : Collections.EMPTY_LIST);
				}
				catch(Exception e) {
					log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: " + m.get("eventTypeClass") + ". Error message: " + e.getMessage());
					if (log.isDebugEnabled()) log.debug("", e);
				}
			}
		}

		// An empty set stands in for "nothing blocked" so isBlocked can call contains without a
		// null check.
		String s = ch.getString("blockedMessages");
		if (!ObjectHelper.isVoid(s)) {
			blockedMessageTypes = StringUtil.toSet(s, ",");
		}
		else {
			blockedMessageTypes = Collections.EMPTY_SET;
		}
		
		debug = ch.getBoolean("debug", false);
		dateFormat = ch.getString("dateFormat", "yyyyMMdd-HHmm-ss");
		keepSameFile = ch.getBoolean("keepSameFile", true);
		keepOriginalName = ch.getBoolean("keepOriginalName", false);
		// Falls back to the default columns both when the key is absent and when its value parses
		// to null.
		if (ch.existsKey("columns")) {
			columns = StringUtil.toList(ch.getString("columns"), ",");
			if (columns == null) {
				columns = CSVUtil.DEFAULT_COLUMNS;
			}
		} else {
			columns = CSVUtil.DEFAULT_COLUMNS;
		}
		
		// System property placeholders in the path are resolved first, and the parent directory is
		// created now so the first flush can write.
		baseName = StringUtil.replaceSystemProperties(ch.getString("csvFile"));
		FileUtil.makeSureDirectoryExists(new File(baseName).getParentFile());
		
		// Six random uppercase letters passed to ProcessorUtil.getFile, so two instances sharing a
		// base name get different values.
		serial = StringUtil.generateRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);
		addDefaultCSVColumns = ch.getBoolean("addDefaultCSVColumns", true);
		exportAllReads = ch.getBooleanX("exportAllReads", "com.welmevio.csv.ExportAllReads", true);		
		cronSpec = ch.getString("cronSpec", "* * * * *");
		epcEncoding = ch.getString("encoding");
		if (ObjectHelper.isVoid(epcEncoding)) {
			epcEncoding = TagUtil.epcEncoding;
		}
		// The default of -1 turns deduplication off, because both processInternal and
		// addEventToQueue check for csvCacheTime > 0.
		csvCacheTime = ch.getInt("csvCacheTime", -1);
		writePeriod = ch.getInt("writePeriod", 1000);
		cacheSelfCleaning = ch.getInt("cacheSelfCleaning", 3000);

		init();
	}

	/**
	 * Can run more than once because fromXMap calls it too. The old cron handler is removed first
	 * so it is never registered twice, and the worker thread is started only the first time.
	 */
	private void init() {
		if (cronHandler != null) {
			CronManager.getGlobal().removeSpecification(cronHandler);
			cronHandler = null;
		}

		if (cronSpec != null && cronHandler == null) {
			lastFileName = null;
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
		}
		
		if (queueProcessor == null) {
			queueProcessor = new CSVQueueProcessor();
			queueProcessor.start();
		}
		// Clamped to 1000..10000: 500 becomes 1000, 20000 becomes 10000 and 3000 stays.
		cacheSelfCleaning = MathUtil.limit(cacheSelfCleaning, 1000, 10000);
		if (csvCacheTime > 0) {
			csvCache = ObjectCacheManager.getNew("CSV_TAG_READ", "CSV_TAG_READ");
			csvCache = (ObjectCache) new SelfCleaningObjectCache(csvCache, cacheSelfCleaning);
		}
		
		contextIds = ProcessorUtil.getContextIds(columns, false, addDefaultCSVColumns);
		ids = ProcessorUtil.getTagDataValueIds(columns, addDefaultCSVColumns);
		// The file is resolved here once, so every flush until the next init appends to this same
		// file.
		csvFile = ProcessorUtil.getFile(baseName, serial, null, dateFormat,
				lastFileName, keepSameFile, keepOriginalName, null);
		
		String[] header = new String[columns.size()];
		for (int i=0; i<columns.size(); i++) {
			header[i] = columns.get(i);
		}
		exporter.addHeader(header);
	}

	@Override
	public void process(Inventory inv) throws Exception {
		if (!enabled) {
			if (slave != null) {
				slave.process(inv);
			}
			return;
		}
		
		long ts = System.nanoTime();
		processInternal(inv);
		ts = (System.nanoTime() - ts) / 1000000;
		if (ts > 100) {
			log.warn(this.getClass().getName() + " the time used in processing data[" + inv.size() + "] " + ts + " ms. is larger than the threshold: " + 100);
		}
		
		if (slave != null) {
			slave.process(inv);
		}
	}

	@Override
	public Inventory synchProcess(Inventory inv) throws Exception {
		if (!enabled) {
			if (slave != null) {
				return slave.synchProcess(inv);
			}
			return inv;
		}
		
		processInternal(inv);
		if (slave != null) {
			return slave.synchProcess(inv);
		}
		return inv;
	}

	/**
	 * Runs on the caller's thread and only queues reads; the worker thread does the actual export.
	 */
	private void processInternal(Inventory inv) throws IOException {
		
		if (inv.getItems().size() > 0) {
			long t = 0;
			long t2 = 0;
			long tmp = 0;
			//Mutimap -> do it only if there are elements
			for (ReadEvent re : inv.getItems().values()) {
				// With dedup on, the first read of an EPC stores the key "TAG_READ.<epc>" for
				// csvCacheTime, and any later read with that key before it expires is skipped.
				if (csvCacheTime > 0) {
					//check if the tag is in the cache
					tmp = System.nanoTime();
					String key = getCacheKey(DeviceEvent.EventType.TAG_READ, re.getEPC());
					// Each iteration's time is cut to whole ms before being added, so steps under
					// 1 ms add nothing to t or t2.
					t += (System.nanoTime() - tmp) / 1000000;
					tmp = System.nanoTime();
					if (csvCache.get(key) == null) {
						//store the tag in the cache
						csvCache.put(key, (byte) 0, csvCacheTime);
						t2 += (System.nanoTime() - tmp) / 1000000;
					} else {
						//do not put the tag on the queue 
						continue;
					}
				}
				readQueue.add(re);
			}
			
			if (t > 100) {
				log.warn(this.getClass().getName() + " the time used in getCache" + t + " ms. is larger than the threshold: " + 100);
			}
			if (t2 > 100) {
				log.warn(this.getClass().getName() + " the time used in csvCache.get and csvCache.put" + t2 + " ms. is larger than the threshold: " + 100);
			}
			
			//activate the queue to write
			long ts = System.nanoTime();
	        // Wakes the worker at once instead of leaving it to its one-second wait timeout.
	        synchronized (lock) {
	        	lock.notify();
			}
			ts = (System.nanoTime() - ts) / 1000000;
			if (ts > 100) {
				log.warn(this.getClass().getName() + " the time used in synchronized " + ts + " ms. is larger than the threshold: " + 100);
			}
		}
	}

	private String getCacheKey(DeviceEvent.EventType type, String ctx) {
		return type + "." + ctx;
	}
	
	private String getCacheKey(EventBaseType type, TagAlarmEvent event) {
		return type + "." + event.getEPC();
	}
	
	/**
	 * Runs on the worker thread. A ReadEvent that is no longer active is logged as possible data
	 * loss and produces no row.
	 */
	private void processReadEvent(ReadEvent re) {
		if (!re.isActive() || !re.getFirst().isActive()) {
			log.error("Possible data loss!!");
			log.warn(PoolableUtil.printStats(re));
			log.warn(PoolableUtil.printStats(re.getFirst()));
			return;
		}
		
		// With exportAllReads on, a length of 3 gives three rows, one per index with count 1, and
		// adds 3 to the counters. Otherwise it gives one row at index 0 with count 3 and adds 1.
		if (exportAllReads) {
			int n = re.getFirst().getLength();
			for (int i=0; i<n; i++) {
				InventoryCoreUtil.exportRow(exporter, re.getFirst(), i, re.getDeviceId(), 
						re.getLocatedData() == null ? null : re.getLocatedData().getLocation(), epcEncoding,
						true, false, columns, contextIds, ids, 1, DeviceEvent.EventType.TAG_READ);
			}
			th.hit(re.getFirst().getLength());
			exportedReads += re.getFirst().getLength();
		}				
		else {
			InventoryCoreUtil.exportRow(exporter, re.getFirst(), 0, re.getDeviceId(), 
					re.getLocatedData() == null ? null : re.getLocatedData().getLocation(), 
					epcEncoding, true, false, columns, contextIds, ids, re.getFirst().getLength(), 
					DeviceEvent.EventType.TAG_READ);
			th.hit();
			exportedReads ++;
		}
	}
	
	/**
	 * Runs on the worker thread. The cast holds because addEventToQueue queues only DeviceEvent
	 * instances. A multi-event produces one row and one count per sub-event, and exceptions are
	 * logged so draining goes on.
	 */
	private void processEvent(EventBase event) {
		if (!enabled) {
			return;
		}
		long ts = System.currentTimeMillis();
		DeviceEvent de = (DeviceEvent) event;
		try {
			if(DeviceMultiEvent.EventType.MULTI_EVENT.equals(event.getType())) {
				DeviceMultiEvent me = (DeviceMultiEvent) event;
				for(DeviceEvent tmp : me.getEvents()) {
					storeEvent(tmp);
					th.hit();
					exportedEvents ++;
				}
			}else{
				storeEvent(de);
				th.hit();
				exportedEvents ++;
			}
		}
		catch(Exception e) {
			log.error("Error sending event to", e);
		}		
		ts = System.currentTimeMillis() - ts;
		if (ts > 200) {
			log.info("Total time: " + ts);
		}
	}
	
	private boolean storeEvent(DeviceEvent event) {
		InventoryCoreUtil.exportEvent(exporter, event, epcEncoding, true, 0);
		return true;
	}
	
	/**
	 * Logs totals and throughput only if reads or events were exported since the last logged call,
	 * so idle periods add no log lines.
	 */
	public boolean callback(CronHandler handler) {
		if (lastReads != exportedReads || lastEvents != exportedEvents) {
			log.info("[STATS] Total reads " + exportedReads + ". Total events " + 
					exportedEvents + 
					" Exported lines/s: " + MathUtil.roundTwoDecimals(th.getThroughput()));
			lastReads = exportedReads;
			lastEvents = exportedEvents;
		}
		return false;
	}

	/** XMLConfig marshaller methods */
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "csvFile", baseName);
		XMLMarshallableUtil.setBoolean(m, "keepSameFile", keepSameFile);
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
		keepSameFile = XMLMarshallableUtil.getBoolean(m, "keepSameFile");
		baseName = XMLMarshallableUtil.getString(m, "csvFile");
		cronSpec = XMLMarshallableUtil.getString(m, "cronSpec");
		dateFormat = XMLMarshallableUtil.getString(m, "dateFormat");
		epcEncoding = XMLMarshallableUtil.getString(m, "epcEncoding");
		csvCacheTime = XMLMarshallableUtil.getInt(m, "csvCacheTime", -1);		
		cacheSelfCleaning = XMLMarshallableUtil.getInt(m, "cacheSelfCleaning", 3000);
		if (m.containsKey("columns")) {
			columns = StringUtil.toList(XMLMarshallableUtil.getString(m, "columns"), ",");
		}	
		init();
	}
	
	/**
	 * An inactive event counts as blocked. An event passes only if neither its own type nor, for
	 * an EventMessage, the wrapped event's type is in blockedMessageTypes.
	 */
	private boolean isBlocked(DeviceEvent m) {
		if (!m.isActive()) {
			log.error("Possible data loss!!");
			log.warn(PoolableUtil.printStats(m));
			return true;
		}

		String type = m.getType().toString();
		if (blockedMessageTypes.contains(type)) {
			return true;
		}
		else if(m instanceof EventMessage) {
			type = ((EventMessage)m).getEvent().getType().toString();
			return blockedMessageTypes.contains(type);
		}
		return false;
	}
	
	/**
	 * Looks up by the class of the event's type object. A class that is not configured is
	 * rejected, an empty list accepts all, and otherwise the type name must be listed. With ["A"],
	 * type A passes and B does not.
	 */
	private boolean isSendable(AdvanNetEvent de) {
		Collection<String> col = eventTypes.get(de.getType().getClass());
		if (col != null) {
			if (col.size() == 0) return true;
			return col.contains(de.getType().toString());
		}
		return false;
	}
	
	/**
	 * Splits a multi-event into sub-events, each filtered and queued on its own. An exception
	 * stops the remaining sub-events, and the worker is woken only if at least one event was
	 * queued.
	 */
	public void notify(EventBase event) {
		if (!enabled) return;
		if (queueProcessor != null) {
			if(!(event instanceof DeviceEvent)) {
				log.warn("Unsupported event type: " + event);
				return;
			}
			
			DeviceEvent de = (DeviceEvent)event;
			boolean added = false;
			if(isSendable(de)) {
				try {
					if(DeviceMultiEvent.EventType.MULTI_EVENT.equals(event.getType())) {
						DeviceMultiEvent me = (DeviceMultiEvent) event;
						for(DeviceEvent tmp : me.getEvents()) {
							if (!isBlocked(tmp) && addEventToQueue(tmp)) {
								added = true;
							}
						}
					}else{
						if (!isBlocked(de) && addEventToQueue(de)) {
							added = true;
						}
					}
				}
				catch(Exception e) {
					log.error("Error processing event", e);
				}
			}
			if (added) {
				synchronized (lock) {
					lock.notify();
				}
			}
		}
	}
	
	private boolean addEventToQueue(EventBase event) {
		if(!(event instanceof DeviceEvent)) {
			log.warn("Unsupported event type: " + event);
			return false;
		}
		
		// A TagAlarmEvent with an EPC is deduplicated on "<type>.<epc>" just as reads are. Every
		// other DeviceEvent is always queued.
		if(event instanceof TagAlarmEvent) {
			TagAlarmEvent tae = (TagAlarmEvent) event;
			if (csvCacheTime > 0 && tae.containsEPC()) {
	        	//filter TAG_ALARM events using the cache
	        	String key = getCacheKey(event.getType(), tae);	     
	        	if (csvCache.get(key) == null) {
	        		//cache
	        		csvCache.put(key, (byte) 0, csvCacheTime);    				
	        		eventQueue.add(event);
	        		return true;
	        	} else {
	        		//ignore event, is in the cache
	        		return false;
	        	}
	        }
			else {
        		eventQueue.add(event);
				return true;
        	}
		
		}
		else {
    		eventQueue.add(event);
			return true;
    	}	
	}
	
	/**
	 * Removes the cron stats callback and signals the worker, which writes its pending rows before
	 * it exits.
	 */
	public void dispose() {
		super.dispose();
		if (cronHandler != null) {
			CronManager.getGlobal().removeSpecification(cronHandler);
			cronHandler = null;
		}
		if (queueProcessor != null) {
			queueProcessor.shutdown();
		}
	}
	
	/**
	 * The only consumer of both queues. pending, lastWriteTs and firstWrite are used only on this
	 * thread; only shutdown is set from other threads, so it is volatile.
	 */
	private class CSVQueueProcessor extends Thread {
		
		volatile boolean shutdown = false;
		long lastWriteTs;
		boolean firstWrite = true;
		boolean pending;
		
		void shutdown() {
			shutdown = true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
	    /**
	     * While both queues are empty it waits in one-second slices and flushes pending rows once
	     * writePeriod has passed. With writePeriod 1000, rows kept at t=0 are written at the first
	     * wake-up after t=1000.
	     */
	    public void run() {
	        while (!shutdown) {
	        	//if the event queue is empty then wait
	        	while (eventQueue.isEmpty() && readQueue.isEmpty()) {
	        		synchronized (lock) {
	        			try {
	        				//wake up every second to check the queues
	        				lock.wait(1*1000);
	        			}
	        			catch(InterruptedException e) {
	        				// An interrupt is handled as a shutdown request, so pending rows are
	        				// still flushed.
	        				shutdown = true;
	        			}
	        		}

	        		if (shutdown) {
	        			flush();
	        			return;
	        		}
	        		if (pending && System.currentTimeMillis() - lastWriteTs > writePeriod) {
	        			flush();
	        		}
	        	}

	        	try {
		        	//empty the queue and serialize the events
		        	EventBase eb = null;
		        	// In each pass, all queued events are written before the queued reads.
		        	while ((eb = eventQueue.poll()) != null) {
		        		processEvent(eb);
		        	}
		        	
		        	ReadEvent re = null;
		        	while ((re = readQueue.poll()) != null) {
		        		processReadEvent (re);
		        	}
		        	pending = true;
		        	
		        	//write the csv
					if (System.currentTimeMillis() - lastWriteTs > writePeriod) {
						flush();
					}
	        	}
	        	catch(Exception e) {
	        		log.error("", e);
	        	}
	        }
	        // Reached when shutdown was set while the queues still held items; those items are
	        // exported above and written here.
	        flush();
	    }

	    /**
	     * Does nothing unless rows are pending. firstWrite stays true until the first export
	     * succeeds. On an exception, pending and the rows stay as they are, so the next flush
	     * tries again.
	     */
	    private void flush() {
	    	if (!pending) {
	    		return;
	    	}
	    	try {
	    		//write to disk
	    		exporter.export(csvFile, true, firstWrite);
	    		// Written rows are cleared so the next export only appends new ones. Rows
	    		// produced before writePeriod has elapsed wait for a later pass, or for the
	    		// shutdown, to write them.
	    		exporter.clearData();
	    		firstWrite = false;
	    		pending = false;
	    		lastWriteTs = System.currentTimeMillis();
	    	}
	    	catch(Exception e) {
	    		log.error("", e);
	    	}
	    }
	}
}
