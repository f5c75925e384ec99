/*
 * Buffers RFID tag reads and device events and writes them to CSV files, passing each inventory on
 * to the slave processor, if any, once it is recorded. Reads from process or synchProcess go to
 * readQueue, and device events from notify go to eventQueue. A single CSVQueueProcessor thread
 * moves reads into the map m and either buffers events or schedules their write. Buffered data is
 * flushed by the cron callback, by read-trigger events, or every cycles inventories when neither
 * cron nor trigger is active. Flushes from callback and single-event writes run as
 * EventScheduledStore tasks on the Scheduler service. onInit or fromXMap must run first, because
 * their init() call starts the queue thread and registers the cron or trigger.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.device.impl.trigger.ReadTriggerEventGPI;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTrigger.ReadTriggerEvent;
import com.welmevio.spec.device.ReadTrigger.ReadTriggerListener;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceEvent.EventType;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CSVUtil;
import com.welmevio.util.InventoryCoreUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ProcessorUtil;
import com.welmevio.util.ProcessorUtil.TagKey;
import com.welmevio.util.TagDataTimeComparator;
import com.welmevio.util.TagUtil;
import com.welmevio.util.ZipUtil;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.CSVExporter.CSVHeader;
import com.welmevio.util.csv.InMemoryCSVExporter;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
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

public class CSVExporterInventoryProcessor extends SlaveInventoryProcessor implements CronCallback, ReadTriggerListener, EventListener {
	/**
	 * Caps read from global configuration, and none of them trims. The events list is emptied when
	 * it holds more than MAX_EVENTS at the next add. m is emptied when it holds more than MAX_TAGS
	 * keys and a new key arrives. One key's reads are emptied once they pass MAX_ENTRIES_PER_EPC.
	 */
	private static final int MAX_EVENTS = ConfigurationHelper.getGlobal().getInt("com.welmevio.csv.MaxEvents", 20000);
	private static final int MAX_TAGS = ConfigurationHelper.getGlobal().getInt("com.welmevio.csv.MaxTags", 30000);
	private static final int MAX_ENTRIES_PER_EPC = ConfigurationHelper.getGlobal().getInt("com.welmevio.csv.MaxEntriesPerEPC", 1500);
	private static ClassLog log = ClassLogFactory.getLog("[CSV]");
	/**
	 * Pending reads per EPC and device id, each value a TreeSet ordered by
	 * TagDataTimeComparator(false); keys are added only in addDataReal and the map is emptied by a
	 * flush.
	 */
	private Map<TagKey, Collection<TagData>> m = new HashMap<TagKey, Collection<TagData>>();
	/**
	 * Device events buffered by processEvent while a cron handler is set; the combined flush hands
	 * this live list to EventScheduledStore, which clears it after writing.
	 */
	private Collection<DeviceEvent> events = new ArrayList<DeviceEvent>();
	/**
	 * Location per EPC, stored when the EPC first gets a key in m and handed to the tag exports.
	 */
	private Map<String, Location> locs = new HashMap<String, Location>();
	/**
	 * EPCs already added while uniqueEPCPerFile is on; callback clears it only when keepSameFile
	 * is off, so with one shared file an EPC is recorded once for the life of the instance.
	 */
	private Collection<String> uniqueEPCs = new ArrayList<String>();
	/**
	 * Set by init(); the next processed inventory writes the config file and clears it.
	 */
	private boolean startup = true;
	/**
	 * Cleared after the first flush or scheduled write; while true, trigger writes and
	 * single-event writes do not append even with keepSameFile.
	 */
	private boolean firstWrite = true;
	/**
	 * Inventories per write in cycle mode; counter counts them starting from 1 (see process).
	 */
	private int cycles;
	private int counter = 1;
	private String baseName;
	private String dateFormat;
	/**
	 * Start time handed to the tag and event exports; reset after each flush and when a trigger
	 * start event opens a new file.
	 */
	private long intialTs = System.currentTimeMillis();
	private String serial;
	/**
	 * Six random capital letters chosen once per onInit and passed to every getFile call, so all
	 * names from this instance share them.
	 */
	private boolean keepSameFile;
	/**
	 * Path of the current combined file; getFile receives it to choose the next name, and
	 * single-file trigger writes go straight into it.
	 */
	private String lastFileName = null;
	private String cronSpec;
	private String epcEncoding;
	private int maxSize;
	private ReadTrigger trigger;
	private boolean uniqueEPCPerFile;
	private boolean uniqueEPCPerBatch;
	/**
	 * Lets only one callback run at a time; a caller that waits more than one second gives up and
	 * returns false.
	 */
	private Semaphore sem = new Semaphore(1);
	private List<String> columns = null;
	private Map<String, EPCTracker> epcTracker = null;
	private boolean generateFilePerEPC;
	private CronHandler cronHandler;
	private boolean keepOriginalName;
	private boolean generateConfigFile;
	/**
	 * Maps the class of an event's type object to the type names that may be written. An empty
	 * list admits every type of that class, and a class with no entry admits none.
	 */
	private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
	private Set<String> blockedMessageTypes;
	/**
	 * Shared by the tag and event writes; header names are turned into CSVUtil.Header constants by
	 * name.
	 */
	private CSVExporter exporter = new InMemoryCSVExporter() {
		public CSVHeader fromString(String s) {
			return CSVUtil.Header.valueOf(s);
		}
	};
	private boolean addDeviceId;
	private boolean addDefaultCSVColumns;
	private boolean exportHeader;
	private boolean exportAllReads;
	/**
	 * Filled by notify and addData from any caller thread and drained only by CSVQueueProcessor,
	 * hence the concurrent queues.
	 */
	private Queue<EventBase> eventQueue = new ConcurrentLinkedQueue<EventBase>();
	private Queue<ReadEvent> readQueue = new ConcurrentLinkedQueue<ReadEvent>();
	private CSVQueueProcessor queueProcessor = null;
	/**
	 * One permit guards every CSV write. The queue processor holds it while draining. Each
	 * exportToFile or storeEvent call that gets it and schedules a write leaves it held, and
	 * EventScheduledStore.callback releases it in its finally once the scheduled write has run.
	 */
	private Semaphore writeSemaphore = new Semaphore(1);
	/**
	 * Time-limited keys of the form type.EPC used to drop repeats. Reads use it only when
	 * csvCacheTime is above zero, while tag alarms with an EPC use it regardless.
	 */
	private ObjectCache<String, String> csvCache;
	private int csvCacheTime;
	/**
	 * Counts permit timeouts in a row in the combined exportToFile, and goes back to 0 once a
	 * permit is acquired.
	 */
	private int writeFailure;
	
	public CSVExporterInventoryProcessor() {
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		
		// Each entry names an eventTypeClass and a comma list of eventType names, read under four
		// alternative list and item keys. A class that fails to load is logged and skipped while
		// the others still load. A missing name list becomes an empty list, which isSendable
		// treats as all types.
		List<Map> l = ch.getList(
			new String[] {"sendableEvents", "xsendableEvents", "ysendableEvents", "zsendableEvents"},
			new String[] {"sendableEvent", "xsendableEvent", "ysendableEvent", "zsendableEvent"});
		
		if (l != null) {
			for (Map m : l) {
				try {
					String eventTypeClass = (String)m.get("eventTypeClass");
					Class clazz = Class.forName(eventTypeClass);
					String eventType = (String)m.get("eventType");
					List<String> list = StringUtil.toList(eventType, ",");
					eventTypes.put(clazz, list != null ? list : Collections.EMPTY_LIST);
				} catch (Exception e) {
					log.error("AdvanNetLibEventListener.onInit() error adding sendable events " +
							"for class: " + m.get("eventTypeClass") +
							". Error message: " + e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				}
			}
		}
		
		// Comma list of type names that isBlocked rejects; with none configured, the empty set
		// blocks nothing.
		String s = ch.getString("blockedMessages");
		if (!ObjectHelper.isVoid(s)) {
			blockedMessageTypes = StringUtil.toSet(s, ",");
		} else {
			blockedMessageTypes = Collections.EMPTY_SET;
		}
		this.cycles = ch.getInt("cycles", 10);
		this.debug = ch.getBoolean("debug", false);
		this.dateFormat = ch.getString("dateFormat", "yyyyMMdd-HHmm-ss");
		this.keepSameFile = ch.getBoolean("keepSameFile", true);
		this.keepOriginalName = ch.getBoolean("keepOriginalName", false);
		this.generateFilePerEPC = ch.getBoolean("generateFilePerEPC", false);
		this.generateConfigFile = ch.getBoolean("generateConfigFile", true);
		this.addDeviceId = ch.getBoolean("addDeviceId", false);
		
		// The tracker map only exists in per-EPC mode, and the code that uses it runs behind the
		// generateFilePerEPC check.
		if (this.generateFilePerEPC) {
			this.epcTracker = new HashMap<String, EPCTracker>();
		}
		// Output columns come from a comma list; an absent key, or a list that parses to null,
		// falls back to CSVUtil.DEFAULT_COLUMNS.
		if (ch.existsKey("columns")) {
			this.columns = StringUtil.toList(ch.getString("columns"), ",");
			if (columns == null) {
				this.columns = CSVUtil.DEFAULT_COLUMNS;
			}
		} else {
			this.columns = CSVUtil.DEFAULT_COLUMNS;
		}
		// csvFile is the base path for every generated name; its parent directory is created now
		// so later writes have a place to go.
		this.baseName = StringUtil.replaceSystemProperties(ch.getString("csvFile"));
		FileUtil.makeSureDirectoryExists(new File(baseName).getParentFile());
		
		this.intialTs = System.currentTimeMillis();
		this.serial = StringUtil.generateRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);
		
		this.uniqueEPCPerFile = ch.getBoolean("uniqueEPCPerFile", false);
		this.uniqueEPCPerBatch = ch.getBoolean("uniqueEPCPerBatch", false);
		this.addDefaultCSVColumns = ch.getBoolean("addDefaultCSVColumns", true);
		this.exportHeader = ch.getBoolean("exportHeader", true);
		this.exportAllReads = ch.getBooleanX("exportAllReads", "com.welmevio.csv.ExportAllReads", false);
		this.cronSpec = ch.getString("cronSpec", "@20000");
		this.epcEncoding = ch.getString("encoding");
		if (ObjectHelper.isVoid(this.epcEncoding)) {
			this.epcEncoding = TagUtil.epcEncoding;
		}
		// Size limit in thousands of bytes. The exportToFile methods roll a file once f.length()
		// exceeds maxSize * 1000, so the default 10240 rolls it past 10,240,000 bytes, and 0 or
		// less turns rolling off.
		this.maxSize = ch.getInt("maxSize", 10240);
		this.trigger = (ReadTrigger)ch.getObject("trigger");
		
		// Expiry passed to csvCache; the default -1 leaves read de-duplication off, because
		// addData only checks the cache when the value is above zero.
		this.csvCacheTime = ch.getInt("csvCacheTime", -1);
		this.csvCache = ObjectCacheManager.getNew("CSV_TAG_READ", "CSV_TAG_READ");
		
		init();
	}
	
	/**
	 * Called from onInit and fromXMap, so it first removes any earlier cron registration to avoid
	 * two handlers. A configured trigger wins: the cron spec is then only warned about and
	 * cronHandler stays null, which also makes processEvent write each event at once. With no
	 * trigger and a non-null cronSpec, the handler is registered and lastFileName reset so the
	 * first flush picks a fresh name. The queue thread is started once per instance.
	 */
	private void init() {
		if (cronHandler != null) {
			CronManager.getGlobal().removeSpecification(cronHandler);
			cronHandler = null;
		}
		if (this.trigger != null) {
			trigger.addListener(this);
		}
		if (this.trigger != null && this.cronSpec != null) {
			log.warn("Logger will use the specified trigger: " + trigger + ". When a trigger is set, the cron specification is not compatible.");
		} else if (this.cronSpec != null && this.cronHandler == null) {
			lastFileName = null;
			
			cronHandler = CronManager.getGlobal().addSpecification(this.cronSpec, this);
		}
		if (queueProcessor == null) {
			queueProcessor = new CSVQueueProcessor();
			queueProcessor.start();
		}
		this.startup = true;
	}

	/**
	 * A disabled processor passes the inventory straight to the slave; an enabled one records the
	 * reads first and then forwards.
	 */
	@Override
	public void process(Inventory inv) throws Exception {
		if (!enabled) {
			if (slave != null) slave.process(inv);
			return;
		}
		
		process(inv.getItems(), InventoryCoreUtil.getDevices(inv));
		
		if (slave != null) slave.process(inv);
	}
	
	private synchronized void process(Map<String, ReadEvent> items, Collection<Device> devices)
	throws IOException {
		// With generateConfigFile, the config file is written once after each init(), from the
		// devices of the first inventory, to its own "-config" file, never over the data file.
		if (enabled && startup) {
			if (this.generateConfigFile) {
				// addDeviceId reads the first device, so devices must hold at least one when it is
				// set.
				String deviceID = this.addDeviceId ? devices.iterator().next().getID() : null;
				exportConfigFile(
						ProcessorUtil.getFile(
								this.baseName, serial, "config", dateFormat, null, keepSameFile, false, deviceID),
								devices);
			}
			startup = false;
		}
		
		// Cycle mode runs only with neither cron nor trigger. counter++ sits last so it only
		// advances in that mode. With cycles 10 and counter starting at 1, calls 1 to 9 buffer
		// through addData, the 10th writes the current inventory, then the buffered reads as the
		// cron would, and counter returns to 1.
		if (cronHandler == null && enabled && trigger == null && counter++ >= cycles) {
			String deviceID = this.addDeviceId ? devices.iterator().next().getID() : null;
			// Per-EPC mode makes one direct export per EPC to a name built from that EPC, each
			// holding only the first TagData of the read, with append false.
			if (generateFilePerEPC) {
				for (String epc : items.keySet()) {
					TagKey key = new TagKey(epc, items.get(epc).getDeviceId());
					
					ReadEvent re = items.get(epc);
					
					Map<TagKey, Collection<TagData>> m2 = new HashMap<TagKey, Collection<TagData>>();
					Collection<TagData> c = new ArrayList<TagData>();
					c.add(re.getFirst());
					m2.put(key, c);
					
					Map<String, Location> locs2 = new HashMap<String, Location>();
					locs2.put(re.getEPC(), re.getLocatedData() != null ? re.getLocatedData().getLocation() : null);
					
					ProcessorUtil.exportFile(
							exporter, ProcessorUtil.getFile(baseName, serial, key.epc, dateFormat, lastFileName, keepSameFile, keepOriginalName, deviceID),
							m2, locs2, epcEncoding, 
							true, intialTs, false, uniqueEPCPerFile | uniqueEPCPerBatch, 
							columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads);
				}
			} else {
				// Single-file mode puts every EPC of the inventory into one map keyed by EPC and
				// device id and writes it in one direct export. Append is false, and EPC
				// uniqueness is on when either unique flag is set.
				Map<TagKey, Collection<TagData>> m2 = new HashMap<TagKey, Collection<TagData>>();
				Map<String, Location> locs2 = new HashMap<String, Location>();
				for (String epc : items.keySet()) {
					TagKey key = new TagKey(epc, items.get(epc).getDeviceId());
					
					ReadEvent re = items.get(epc);
					
					Collection<TagData> c = m2.get(key);
					if (c == null) {
						c = new ArrayList<TagData>();
						m2.put(key, c);
					}
					c.add(re.getFirst());
					locs2.put(re.getEPC(), re.getLocatedData() != null ? re.getLocatedData().getLocation() : null);
				}
				
				ProcessorUtil.exportFile(
						exporter, ProcessorUtil.getFile(baseName, serial, null, dateFormat, lastFileName, keepSameFile, keepOriginalName, deviceID), 
						m2, locs2, epcEncoding, 
						true, intialTs, false, uniqueEPCPerFile | uniqueEPCPerBatch, 
						columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads);
			}
			counter = 1;
			intialTs = System.currentTimeMillis();
			// callback resets counter and intialTs as well; if sem is busy it returns false and
			// the buffered reads wait for the next flush.
			callback(null);
		} else {
			// Not a write cycle, or cron or trigger mode is active: the reads go to the queue
			// thread.
			addData(items.values());
		}
	}
	
	/**
	 * Records the reads the same way as process, but returns the slave's result, or the input
	 * inventory when there is no slave.
	 */
	@Override
	public Inventory synchProcess(Inventory inv) throws Exception {
		if (!enabled) {
			if (slave != null) return slave.synchProcess(inv);
			return inv;
		}
		
		process(inv.getItems(), InventoryCoreUtil.getDevices(inv));
		if (slave != null) return slave.synchProcess(inv);
		return inv;
	}
	
	/**
	 * Queues reads for the background thread and wakes it; nothing is queued before init() has
	 * created the thread. With csvCacheTime above zero, an EPC already queued within that time is
	 * dropped, keyed by the read event type and the EPC.
	 */
	private void addData(Collection<ReadEvent> items) {
		if (queueProcessor != null) {
			for (ReadEvent re : items) {
				if (this.csvCacheTime > 0) {
					String key = getCacheKey(EventType.TAG_READ, re.getEPC());
					if (csvCache.get(key) != null) continue;
					csvCache.put(key, "", this.csvCacheTime);
				}
				readQueue.add(re);
			}
			synchronized (queueProcessor) {
				queueProcessor.notify();
			}
		}
	}
	
	private String getCacheKey(EventType type, String ctx) {
		return type + "." + ctx;
	}
	
	/**
	 * With uniqueEPCPerFile, an EPC already seen is skipped entirely. A new key gets a TreeSet, so
	 * entries the comparator ranks equal are kept once. With the default 30000, a new key that
	 * arrives when m holds 30001 keys empties m first and is then its only key; locs is not
	 * emptied. Likewise, a key holding 1501 entries is emptied before the next entry is added.
	 */
	private void addDataReal(ReadEvent re) {
		if (uniqueEPCPerFile && uniqueEPCs.contains(re.getEPC())) return;
		if (uniqueEPCPerFile) uniqueEPCs.add(re.getEPC());
				
		TagKey tk = new TagKey(re.getEPC(), re.getDeviceId());
		Collection<TagData> s = m.get(tk);
		if (s == null) {
			s = new TreeSet<TagData>(new TagDataTimeComparator(false));
			if (m.size() > MAX_TAGS) {
				log.warn("Reached maximum tags number[" + MAX_TAGS + "]. Forced to remove older entries...");
				// The queue processor already holds writeSemaphore here.
				m.clear();
			}
			m.put(tk, s);
			locs.put(re.getEPC(), re.getLocatedData() != null ? re.getLocatedData().getLocation() : null);
		}
		if (s.size() > MAX_ENTRIES_PER_EPC) {
			log.warn("Reached maximum entries per tag number[" + MAX_ENTRIES_PER_EPC + "]. Forced to remove older entries...");
			s.clear();
		}
		s.add(re.getFirst());
	}
	
	/**
	 * Writes one row per antenna of each non-null device: controller id, reader IP, ports,
	 * location, power, sensitivity and read time. It uses its own exporter, so the shared one is
	 * left alone.
	 */
	private void exportConfigFile(File file, Collection<Device> devices) {
		CSVExporter exporter = new InMemoryCSVExporter() {
			public CSVHeader fromString(String s) {
				return CSVUtil.Header.valueOf(s);
			}
		};
		String[] contextIds = new String[] {"DEVICE_ID", "DEVICE_IP", "READER_PORT", "MUX_PORT", 
				"ANTENNA_LOC_X", "ANTENNA_LOC_Y", "ANTENNA_LOC_Z", "POWER", "SENSITIVITY", "READ_TIME"};
		
		String[] header = new String[contextIds.length];
		int counter = 0;
		for (int i = 0; i < contextIds.length; i++) {
			header[counter++] = contextIds[i];
		}
		exporter.addHeader(header);
		
		for (Device d : devices) {
			if (d == null) continue;
			
			RFIDReader reader = d.getReader();
			
			String ip = d.getRFReaderIP();
			
			List<Antenna> antennas = d.getAntennas();
			for (Antenna antenna : antennas) {				
				String id = antenna.getControllerId();
				int readerPort = antenna.getReaderPort();
				int muxPort = antenna.getMuxPort();
				long x = antenna.getLocation().getX();
				long y = antenna.getLocation().getY();
				long z = antenna.getLocation().getZ();
				
				// Power falls back from the antenna configuration to the reader's read power and
				// then to its power; it is rounded to two places half up, so 30.456 becomes 30.46.
				BigDecimal power = antenna.getConf() != null ? antenna.getConf().getPower() : null;
				if (power == null) {
					power = reader.getReadPower();
				}
				if (power == null) {
					power = reader.getPower();
				}
				
				BigDecimal sens = antenna.getConf() != null ? antenna.getConf().getSensitivity() : null;
				if (sens == null) {
					sens = reader.getSensitivity();
				}
				
				// A read time of 0 or less comes from the device's INV_READ_TIME parameter; if
				// that lookup throws ParamException, the antenna is left out of the file.
				int readTime = antenna.getConf() != null ? antenna.getConf().getReadTime() : 0;
				if (readTime <= 0) {
					try {
						readTime = ((Integer)d.getParameter(ReaderParam.INV_READ_TIME)).intValue();
					} catch (ParamException e) {
						log.error("", e);
						continue;
					}
				}
				
				exporter.addRow(new Object[] {id, ip, readerPort, muxPort, x, y, z, power.setScale(2, RoundingMode.HALF_UP), sens, readTime});
			}
		}
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("exportConfigFile() exporting config CSV file: " + file.getAbsolutePath());
			}
			exporter.export(file);
		} catch (IOException e) {
			// A failed write is logged and posted to the global status as an internal error; the
			// caller is not told.
			String msg = "exportFile() error.";
			log.error(msg, e);
			
			AdvanNetManager.getGlobal().getAdvanNetStatus()
			.addMessage(
					AdvanNetUtil.createMessage(
					AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
					msg, e), 
			60000);
		}
	}

	/**
	 * Cron callback, also called directly at the end of each write cycle. It returns true when
	 * disabled or after a flush, and false when sem is not free within one second or the flush
	 * throws. deviceID comes from the first key of m and stays null when m is empty.
	 */
	public boolean callback(CronHandler handler) {
		if (!enabled) return true;
		
		boolean acquired = false;
		
		try {
			if (!sem.tryAcquire(1, TimeUnit.SECONDS)) return false;
			
			acquired = true;
			
			String deviceID = null;
			if (this.addDeviceId && m.size() > 0) {
				deviceID = m.keySet().iterator().next().deviceID;
			}
			if (generateFilePerEPC) {
				// Per-EPC mode copies m and empties it under writeSemaphore, so the queue thread
				// cannot add a read between the copy and the clear; new reads build up in the
				// emptied m.
				Map<TagKey, Collection<TagData>> snapshot;
				writeSemaphore.acquire();
				try {
					snapshot = new HashMap<TagKey, Collection<TagData>>(m);
					m.clear();
				} finally {
					writeSemaphore.release();
				}
				synchronized (m) {
					if (snapshot.size() > 0) {
						for (TagKey key : snapshot.keySet()) {
							File f = null;
							Collection<TagData> l = snapshot.get(key);
							
							// A new EPC gets a tracker and a name built from the EPC, while a
							// known EPC gets its next name from its last path. Each EPC's reads go
							// out in their own scheduled write, and the tracker keeps the path for
							// next time.
							EPCTracker tracker = epcTracker.get(key.epc);
							if (tracker == null) {
								f = ProcessorUtil.getFile(this.baseName, this.serial, key.epc, this.dateFormat, null, keepSameFile, this.keepOriginalName, deviceID);
								tracker = new EPCTracker(key.epc, f);
								epcTracker.put(key.epc, tracker);
							} else {
								f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, tracker.lastFileName, keepSameFile, this.keepOriginalName, deviceID);
								tracker.file = f;
							}
							
							Map<TagKey, Collection<TagData>> m2 = new HashMap<TagKey, Collection<TagData>>();
							m2.put(key, l);
							
							try {
								exportToFile(tracker.file, m2, tracker);
							} catch (IOException e) {
								log.error("Error saving CSV file: " + tracker.file.getAbsolutePath(), e);
							}
							tracker.lastFileName = f.getAbsolutePath();
						}
					}
				}
				// Buffered events go to the shared file, not to the EPC files; the live events
				// list is handed to the store, which clears it after writing.
				File f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, lastFileName, keepSameFile, this.keepOriginalName, deviceID);
				synchronized (events) {
					if (events.size() > 0) {
						try {
							exportToFile(f, events);
						} catch (IOException e) {
							log.error("Error saving CSV file: " + f.getAbsolutePath(), e);
						}
					}
				}
			} else {			
				// Single-file mode passes the live m and events to one scheduled write, and
				// EventScheduledStore clears both, with locs, after writing them, so nothing is
				// cleared here. lastFileName moves on even when nothing was buffered.
				File f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, lastFileName, keepSameFile, this.keepOriginalName, deviceID);
				if (m.size() > 0 || events.size() > 0) {
					try {
						exportToFile(f, m, events, null);
					} catch (IOException e) {
						log.error("Error saving CSV file: " + f.getAbsolutePath(), e);
						log.error("Some data may have been lost.");
					} catch (Exception e) {
						log.error("Error exporting inventory and events to CSV file: " + m, e);
					} finally {
						// With a new file per flush, the uniqueness set starts over; with
						// keepSameFile it is kept.
						if (uniqueEPCPerFile && !keepSameFile) uniqueEPCs.clear();
					}
				}
				lastFileName = f.getAbsolutePath();
			}
			
			firstWrite = false;
			counter = 1;
			intialTs = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			String msg = "CSV error.";
			log.error(msg, e);
			
			AdvanNetManager.getGlobal().getAdvanNetStatus()
			.addMessage(
					AdvanNetUtil.createMessage(
					AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
					msg, e), 
			60000);
			return false;			
		} finally {
			if (acquired) sem.release();
		}
	}

	public void notifyReadTriggerError(ReadTriggerEvent event) {
	}
	
	/**
	 * Each trigger event either starts reading, which opens a new file, or stops it, which writes
	 * what is buffered. One batch may do both, and the write comes first so buffered reads land in
	 * the current file before the name moves on. These writes run directly while writeSemaphore is
	 * held, so the queue thread cannot change m meanwhile; m itself is not emptied here.
	 */
	public void notifyReadTrigger(List<ReadTriggerEvent> events) {
		if (!enabled) return;
		
		String line = "";
		boolean createFile = false;
		boolean writeFile = false;
		
		for (ReadTriggerEvent event : events) {
			if (event instanceof ReadTriggerEventGPI) {
				line += ((ReadTriggerEventGPI)event).getLine() + ",";
			}
			
			if (trigger.startReading(event)) {
				createFile = true;
			} else {
				writeFile = true;
			}
		}
		if (line.length() > 0) {
			line = line.substring(0, line.length() - 1);
		}
		
		writeSemaphore.acquireUninterruptibly();
		String deviceID = this.addDeviceId && m.size() > 0 ? m.keySet().iterator().next().deviceID : null;
		try {
		if (writeFile && m.size() > 0) {
			// Appends only with keepSameFile and after the first write.
			boolean append = keepSameFile && !firstWrite;
			
			if (generateFilePerEPC) {
				synchronized (m) {
					for (TagKey key : m.keySet()) {
						File f = null;
						Collection<TagData> l = m.get(key);
						
						EPCTracker tracker = epcTracker.get(key.epc);
						if (tracker == null) {
							f = ProcessorUtil.getFile(this.baseName, this.serial, key.epc, this.dateFormat, null, keepSameFile, this.keepOriginalName, deviceID);
							tracker = new EPCTracker(key.epc, f);
							epcTracker.put(key.epc, tracker);
						} else {
							f = ProcessorUtil.getFile(this.baseName, this.serial, key.epc, this.dateFormat, tracker.lastFileName, keepSameFile, this.keepOriginalName, deviceID);
							tracker.file = f;
						}
						
						Map<TagKey, Collection<TagData>> m2 = new HashMap<TagKey, Collection<TagData>>();
						m2.put(key, l);
						try {
							ProcessorUtil.exportFile(
									exporter, tracker.file, m2, null, locs, epcEncoding, true, intialTs, 
									append, uniqueEPCPerFile, columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads);
						} catch (IOException e) {
							log.error("Error saving file: " + tracker.file.getAbsolutePath(), e);
						} 
						tracker.lastFileName = tracker.file.getAbsolutePath();
					}
				}
			} else {
				// Single-file mode writes into lastFileName, so a start event or an earlier flush
				// must have set it by then.
				synchronized (m) {
					File f = null;
					try {
						f = new File(lastFileName);
						ProcessorUtil.exportFile(
								exporter, f, m, null, locs, epcEncoding, true, intialTs, 
								append, uniqueEPCPerFile, columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads);
					} catch (IOException e) {
						log.error("Error saving file: " + (f != null ? f.getAbsolutePath() : ""), e);
					} 
				}
			}
		}
		
		} finally {
			writeSemaphore.release();
		}
		// A start event resets the start time and, in single-file mode, takes the next file name
		// derived from the last one.
		if (createFile) {
			intialTs = System.currentTimeMillis();
			
			if (!generateFilePerEPC) {
				File f = ProcessorUtil.getFile(baseName, serial, null, dateFormat, lastFileName, keepSameFile, this.keepOriginalName, deviceID);
				lastFileName = f.getAbsolutePath();
			}
		}
		firstWrite = false;
	}
	
	/**
	 * Waits up to two seconds for the permit and returns false without scheduling if it is not
	 * free. With no Scheduler service, it releases the permit itself and still returns true.
	 */
	private boolean exportToFile(File f, Map<TagKey, Collection<TagData>> map, EPCTracker tracker)
	throws IOException {
		try {
			if (!writeSemaphore.tryAcquire(2, TimeUnit.SECONDS)) {
				log.info("A CSV write operation is already in progress. Read tags operation aborted...");
				return false;
			}
		} catch (InterruptedException e1) {
			return false;
		}
		
		boolean append;
		
		// Rolling: with maxSize 10240, a file over 10,240,000 bytes is zipped and deleted, and the
		// write goes to a new name from getFile with keepSameFile false and append off; the
		// tracker then points at it. Otherwise append follows keepSameFile.
		if (maxSize > 0) {
			if (f.length() > maxSize * 1000) {
				append = false;
				try {
					ZipUtil.zipFile(f, this.keepOriginalName);
					f.deleteOnExit();
					f.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				String deviceID = this.addDeviceId && m.size() > 0 ? m.keySet().iterator().next().deviceID : null;
				f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, tracker != null ? tracker.lastFileName : lastFileName, false, this.keepOriginalName, deviceID);
				if (tracker != null) tracker.file = f;
			} else {
				append = keepSameFile;
			}
		} else {
			append = keepSameFile;
		}
		SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		if (ss == null) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "XXX", LogUtil.MINUTE_IN_MILLIS * 10)) {
				log.warn("Cannot export CSV file. " +
						"SchedulerService not found");
			}
			writeSemaphore.release();
			return true;
		}
		// locs is copied because the store clears the location map it is given after writing; the
		// tag map is handed over as it is and cleared there too.
		ss.scheduleTask(
				new EventScheduledStore(exporter, f, map, new HashMap<String, Location>(locs), epcEncoding, true, intialTs, 
						append, uniqueEPCPerFile, columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads), 
			0, TimeUnit.MILLISECONDS);
		return true;
	}
	
	/**
	 * Same flow for m and events together; the live m, events and locs are handed to the store,
	 * which clears all three after writing.
	 */
	private boolean exportToFile(File f, Map<TagKey, Collection<TagData>> map, Collection<DeviceEvent> events,
	EPCTracker tracker)
	throws IOException {
		try {
			if (!writeSemaphore.tryAcquire(2, TimeUnit.SECONDS)) {
				log.info("A CSV write operation is already in progress. Read tags operation aborted...");
				writeFailure++;
				if (writeFailure > 5) {
					writeSemaphore.release();
				}
				return false;
			} else {
				writeFailure = 0;
			}
		} catch (InterruptedException e1) {
			return false;
		}
		
		boolean append;
		
		if (maxSize > 0) {
			if (f.length() > maxSize * 1000) {
				append = false;
				try {
					ZipUtil.zipFile(f, this.keepOriginalName);
					f.deleteOnExit();
					f.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				String deviceID = this.addDeviceId && m.size() > 0 ? m.keySet().iterator().next().deviceID : null;
				f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, tracker != null ? tracker.lastFileName : lastFileName, false, this.keepOriginalName, deviceID);
				if (tracker != null) tracker.file = f;
			} else {
				append = keepSameFile;
			}
		} else {
			append = keepSameFile;
		}
		SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		if (ss == null) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "XXX", LogUtil.MINUTE_IN_MILLIS * 10)) {
				log.warn("Cannot export CSV file. " +
						"SchedulerService not found");
			}
			writeSemaphore.release();
			return true;
		}
		ss.scheduleTask(
				new EventScheduledStore(
						exporter, f, map, events, locs, epcEncoding, true, intialTs, 
						append, uniqueEPCPerFile, columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads), 
			0, TimeUnit.MILLISECONDS);
		return true;
	}
	
	/**
	 * Events-only variant: an empty list returns false without taking the permit. A file over the
	 * limit is replaced by a new name, but no append flag is passed, because the store decides it
	 * from keepSameFile and firstWrite when it runs.
	 */
	private boolean exportToFile(File f, Collection<DeviceEvent> events) throws IOException {
		if (events.size() == 0) return false;
		
		try {
			if (!writeSemaphore.tryAcquire(2, TimeUnit.SECONDS)) {
				log.info("A CSV write operation is already in progress. Events operation aborted...");
				return false;
			}
		} catch (InterruptedException e1) {
			return false;
		}
		
		if (maxSize > 0) {
			if (f.length() > maxSize * 1000) {
				try {
					ZipUtil.zipFile(f, this.keepOriginalName);
					f.deleteOnExit();
					f.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				String deviceID = this.addDeviceId && m.size() > 0 ? m.keySet().iterator().next().deviceID : null;
				f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, lastFileName, false, this.keepOriginalName, deviceID);
			}
		}
		SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		if (ss == null) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "XXX", LogUtil.MINUTE_IN_MILLIS * 10)) {
				log.warn("Cannot export CSV file. " +
						"SchedulerService not found");
			}
			writeSemaphore.release();
			return true;
		}
		ss.scheduleTask(
				new EventScheduledStore(
						exporter, f, events, null, epcEncoding, true, intialTs, true, 
						uniqueEPCPerFile, columns, (String[][])null, this.addDefaultCSVColumns), 
			0, TimeUnit.MILLISECONDS);
		return true;
	}
		
	/**
	 * Adds only the file, naming, size and cache settings below to the parent's map.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "csvFile", baseName);
		XMLMarshallableUtil.setBoolean(m, "keepSameFile", keepSameFile);
		XMLMarshallableUtil.setString(m, "dateFormat", dateFormat);
		XMLMarshallableUtil.setString(m, "cronSpec", cronSpec);
		XMLMarshallableUtil.setString(m, "epcEncoding", epcEncoding);
		XMLMarshallableUtil.setBoolean(m, "generateFilePerEPC", this.generateFilePerEPC);
		XMLMarshallableUtil.setBoolean(m, "uniqueEPCPerFile", this.uniqueEPCPerFile);
		XMLMarshallableUtil.setInt(m, "maxSize", this.maxSize);
		XMLMarshallableUtil.setInt(m, "csvCacheTime", this.csvCacheTime);
		return m;
	}
	
	/**
	 * Restores those settings and re-runs init(); trigger and columns change only when their keys
	 * are present, and csvCacheTime falls back to -1.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		this.keepSameFile = XMLMarshallableUtil.getBoolean(m, "keepSameFile");
		this.generateFilePerEPC = XMLMarshallableUtil.getBoolean(m, "generateFilePerEPC");
		this.uniqueEPCPerFile = XMLMarshallableUtil.getBoolean(m, "uniqueEPCPerFile");
		baseName = XMLMarshallableUtil.getString(m, "csvFile");
		this.cronSpec = XMLMarshallableUtil.getString(m, "cronSpec");
		this.dateFormat = XMLMarshallableUtil.getString(m, "dateFormat");
		this.epcEncoding = XMLMarshallableUtil.getString(m, "epcEncoding");
		this.maxSize = XMLMarshallableUtil.getInt(m, "maxSize");
		this.csvCacheTime = XMLMarshallableUtil.getInt(m, "csvCacheTime", -1);
		if (m.containsKey("trigger")) {
			this.trigger = (ReadTrigger)XMLMarshallableUtil.getObject(m, "trigger");
		}
		if (m.containsKey("columns")) {
			this.columns = StringUtil.toList(XMLMarshallableUtil.getString(m, "columns"), ",");
		}
		
		init();
	}
	
	/**
	 * Per-EPC file state: file is the current target, and lastFileName is the path last written,
	 * which getFile uses to choose the next name.
	 */
	private static class EPCTracker {
		String epc;
		String lastFileName = null;
		File file;
		
		public EPCTracker(String epc, File f) {
			this.epc = epc;
			this.file = f;
		}
	}
	
	/**
	 * An event is blocked when its type name is listed, or, for an EventMessage, when the wrapped
	 * event's type name is listed.
	 */
	private boolean isBlocked(DeviceEvent m) {
		String type = m.getType().toString();
		if (blockedMessageTypes.contains(type)) return true;
		if (m instanceof EventMessage) {
			type = ((EventMessage)m).getEvent().getType().toString();
			
			return blockedMessageTypes.contains(type);
		}
		return false;
	}
	
	/**
	 * Looks up the class of the event's type object, not of the event itself. A class with no
	 * entry is refused, so with no sendableEvents configured nothing is queued.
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
	 * Listener entry point, synchronized so filtering and queueing run one call at a time. Only
	 * DeviceEvents are taken, and sendability is checked on the incoming event. A multi-event is
	 * unpacked, and each child is checked against the blocked list and queued on its own. The
	 * thread is woken only when something was queued.
	 */
	public synchronized void notify(EventBase event) {
		if (!enabled) return;
		
		if (queueProcessor != null) {
			if (!(event instanceof DeviceEvent)) {
				log.warn("Unsupported event type: " + event);
				return;
			}
			DeviceEvent de = (DeviceEvent)event;
			
			boolean added = false;
			if (isSendable(de)) {
				try {
					if (DeviceMultiEvent.EventType.MULTI_EVENT.equals(event.getType())) {
						DeviceMultiEvent me = (DeviceMultiEvent)event;
						for (DeviceEvent tmp : me.getEvents()) {
							if (!isBlocked(tmp) && addEventToQueue(tmp)) {
								added = true;
							}
						}
					} else if (!isBlocked(de)) {
						if (addEventToQueue(de)) {
							added = true;
						}
					}
				} catch(Exception e) {
					log.error("Error processing event", e);
				}
			}
			if (added) {
				synchronized (queueProcessor) {
					queueProcessor.notify();
				}
			}
		}
	}
	
	/**
	 * A tag alarm with an EPC is queued once per csvCacheTime under the key type.EPC, so a repeat
	 * of the same alarm type and EPC within that time returns false. Alarms without an EPC and all
	 * other device events are queued as they come.
	 */
	private boolean addEventToQueue(EventBase event) {
		if (!(event instanceof DeviceEvent)) {
			log.warn("Unsupported event type: " + event);
			return false;
		}

		if (event instanceof TagAlarmEvent) {
			TagAlarmEvent tae = (TagAlarmEvent)event;
			String epc = tae.getEPC();
			if (!ObjectHelper.isVoid(epc)) {
				String key = event.getType() + "." + epc;
				if (csvCache.get(key) == null) {
					csvCache.put(key, "", this.csvCacheTime);
					eventQueue.add(event);
					return true;
				} else {
					return false;
				}
			} else {
				eventQueue.add(event);
				return true;
			}
		} else {
			eventQueue.add(event);
			return true;
		}
	}
	
	/**
	 * Runs on the queue thread. With a cron handler, each event is buffered for the next flush;
	 * without one, each is scheduled for its own write through storeEvent. The file is built with
	 * no last name, and a run over 200 ms is logged.
	 */
	private void processEvent(EventBase event) {
		if (!enabled) return;
		
		long ts = System.currentTimeMillis();
		String deviceID = this.addDeviceId && m.size() > 0 ? m.keySet().iterator().next().deviceID : null;
		File f = ProcessorUtil.getFile(this.baseName, this.serial, null, this.dateFormat, null, keepSameFile, this.keepOriginalName, deviceID);
		DeviceEvent de = (DeviceEvent)event;
		try {
			if (DeviceMultiEvent.EventType.MULTI_EVENT.equals(event.getType())) {
				DeviceMultiEvent me = (DeviceMultiEvent)event;
				for (DeviceEvent tmp : me.getEvents()) {
					if (cronHandler != null) {
						// The cap check and the add each hold writeSemaphore, so they cannot
						// overlap a scheduled store that is writing or clearing this list. With
						// the default 20000, the add that finds 20001 entries empties the list
						// first.
						synchronized (events) {
							if (events.size() > MAX_EVENTS) {
								log.warn("Reached maximum events number[" + MAX_EVENTS + "]. Forced to remove older entries...");
								try {
									writeSemaphore.acquire();
									events.clear();
								} finally {
									writeSemaphore.release();
								}
							}
							writeSemaphore.acquire();
							try {
								events.add(tmp);
							} finally {
								writeSemaphore.release();
							}
						}
					} else {
						storeEvent(tmp, f);
					}
				}
			} else {
				if (cronHandler != null) {
					synchronized (events) {
						if (events.size() > MAX_EVENTS) {
							log.warn("Reached maximum events number[" + MAX_EVENTS + "]. Foreced to remove older entries...");
							try {
								writeSemaphore.acquire();
								events.clear();
							} finally {
								writeSemaphore.release();
							}
						}
						writeSemaphore.acquire();
						try {
							events.add(de);
						} finally {
							writeSemaphore.release();
						}
					}
				} else {
					storeEvent(de, f);
				}
			}
		} catch(Exception e) {
			log.error("Error sending event to", e);
		}
		
		ts = System.currentTimeMillis() - ts;
		if (ts > 200) {
			log.info("Total time: " + ts);
		}
	}
	
	
	/**
	 * Schedules one event's write and hands the permit to the store; if the permit is not free
	 * within two seconds, it returns false and the event is not written.
	 */
	private boolean storeEvent(DeviceEvent event, File f) {
		try {
			if (!writeSemaphore.tryAcquire(2, TimeUnit.SECONDS)) {
				log.info("A CSV write operation is already in progress. Event operation aborted...");
				return false;
			}
		} catch (InterruptedException e1) {
			return false;
		}
		
		SchedulerService ss = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		if (ss == null) {
			if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "XXX", LogUtil.MINUTE_IN_MILLIS * 10)) {
				log.warn("Cannot export CSV file. " +
				"SchedulerService not found");
			}
			writeSemaphore.release();
			return true;
		}
		ss.scheduleTask(new EventScheduledStore(exporter, f, event, null, epcEncoding, true, 
				intialTs, keepSameFile && !firstWrite, uniqueEPCPerFile, columns, (String[][])null, this.addDefaultCSVColumns), 
				0, TimeUnit.MILLISECONDS);
		return true;
	}
	
	/**
	 * Stops the queue thread after the parent's disposal; the thread returns once it sees the
	 * flag, so items still queued may not be written.
	 */
	@Override
	public void dispose() {
		super.dispose();
		
		if (queueProcessor != null) {
			queueProcessor.shutdown();
		}
	}

	/**
	 * Scheduled write task holding the arguments captured when it was scheduled; its four
	 * constructors fill a single event, an event list, a tag map, or a tag map with events.
	 */
	private class EventScheduledStore implements SchedulerServiceCallback {
		private CSVExporter exporter;
		private File file;
		private DeviceEvent event;
		private Map<String, Location> locs;
		private String encoding;
		private boolean gtin14ToGtin13;
		private long intialTs;
		private boolean append;
		private boolean uniqueEPC;
		private List<String> columns;
		private String[][] additionalColumns;
		private boolean addDefaultCSVColumns;
		private Collection<DeviceEvent> events;
		private Map<TagKey, Collection<TagData>> m;
		private EventBaseType type;
		private boolean exportHeader;
		private boolean exportAllReads;
		
		public EventScheduledStore(
				CSVExporter exporter, File file,
				DeviceEvent event, Map<String, Location> locs, String encoding,
				boolean gtin14ToGtin13, long intialTs,
				boolean append, boolean uniqueEPC, List<String> columns,
				String[][] additionalColumns, boolean addDefaultCSVColumns) {
			this.exporter = exporter;
			this.file = file;
			this.event = event;
			this.locs = locs;
			this.encoding = encoding;
			this.gtin14ToGtin13 = gtin14ToGtin13;
			this.intialTs = intialTs;
			this.append = append;
			this.uniqueEPC = uniqueEPC;
			this.columns = columns;
			this.additionalColumns = additionalColumns;
			this.addDefaultCSVColumns = addDefaultCSVColumns;
		}
		
		public EventScheduledStore(
				CSVExporter exporter, File file,
				Collection<DeviceEvent> events, Map<String, Location> locs, String encoding,
				boolean gtin14ToGtin13, long intialTs,
				boolean append, boolean uniqueEPC, List<String> columns,
				String[][] additionalColumns, boolean addDefaultCSVColumns) {
			this.exporter = exporter;
			this.file = file;
			this.events = events;
			this.locs = locs;
			this.encoding = encoding;
			this.gtin14ToGtin13 = gtin14ToGtin13;
			this.intialTs = intialTs;
			this.append = append;
			this.uniqueEPC = uniqueEPC;
			this.columns = columns;
			this.additionalColumns = additionalColumns;
			this.addDefaultCSVColumns = addDefaultCSVColumns;
		}
		
		public EventScheduledStore(
				CSVExporter exporter, File file,
				Map<TagKey, Collection<TagData>> m, Map<String, Location> locs, String encoding,
				boolean gtin14ToGtin13, long intialTs,
				boolean append, boolean uniqueEPC, List<String> columns,
				EventBaseType type, boolean addDefaultCSVColumns, boolean exportHeader, boolean exportAllReads) {
			this.exporter = exporter;
			this.file = file;
			this.m = m;
			this.locs = locs;
			this.encoding = encoding;
			this.gtin14ToGtin13 = gtin14ToGtin13;
			this.intialTs = intialTs;
			this.append = append;
			this.uniqueEPC = uniqueEPC;
			this.columns = columns;
			this.type = type;
			this.addDefaultCSVColumns = addDefaultCSVColumns;
			this.exportHeader = exportHeader;
			this.exportAllReads = exportAllReads;
		}
		
		public EventScheduledStore(
				CSVExporter exporter, File file,
				Map<TagKey, Collection<TagData>> m, Collection<DeviceEvent> events, Map<String, Location> locs, String encoding,
				boolean gtin14ToGtin13, long intialTs,
				boolean append, boolean uniqueEPC, List<String> columns,
				EventBaseType type, boolean addDefaultCSVColumns, boolean exportHeader, boolean exportAllReads) {
			this.exporter = exporter;
			this.file = file;
			this.m = m;
			this.events = events;
			this.locs = locs;
			this.encoding = encoding;
			this.gtin14ToGtin13 = gtin14ToGtin13;
			this.intialTs = intialTs;
			this.append = append;
			this.uniqueEPC = uniqueEPC;
			this.columns = columns;
			this.type = type;
			this.addDefaultCSVColumns = addDefaultCSVColumns;
			this.exportHeader = exportHeader;
			this.exportAllReads = exportAllReads;
		}
		
		public String getName() {
			return "ScheduledStoreTask";
		}
		
		/**
		 * Chooses the write by which fields are set, checking map plus events first, then a single
		 * event, then the event list, then the map. Collections handed in are cleared in finally
		 * blocks, so they are emptied even when the write fails. The outer finally marks
		 * firstWrite false and gives back the permit whatever the outcome, and every path returns
		 * false.
		 */
		public boolean callback() {
			try {
				if (events != null && m != null) {
					try {
						ProcessorUtil.exportFile(
								exporter, file, m, events, locs, epcEncoding, true, intialTs, 
								append, uniqueEPCPerFile, columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads);
					} finally {
						m.clear();
						locs.clear();
						events.clear();
					}
				} else if (event != null) {
					// Event writes decide append from keepSameFile and firstWrite at run time, not
					// from the append field.
					ProcessorUtil.exportFile(
							exporter, file, event, null, epcEncoding, true, intialTs, 
							keepSameFile && !firstWrite, uniqueEPCPerFile, columns, (String[][])null, addDefaultCSVColumns);						
				} else if (events != null) {
					try {
						ProcessorUtil.exportFile(
								exporter, file, events, null, epcEncoding, true, intialTs, 
								keepSameFile && !firstWrite, uniqueEPCPerFile, columns, (String[][])null, addDefaultCSVColumns);
					} finally {
						events.clear();
					}
				} else if (m != null) {
					try {
						ProcessorUtil.exportFile(
								exporter, file, m, locs, epcEncoding, true, intialTs, 
								append, uniqueEPCPerFile, columns, EventType.TAG_READ, this.addDefaultCSVColumns, this.exportHeader, this.exportAllReads);
					} finally {
						m.clear();
						locs.clear();
					}
				}
			} catch (IOException e) {
				log.error("Error saving CSV file: " + file.getAbsolutePath() + " from event: " + event, e);
				return false;
			} finally {
				firstWrite = false;
				writeSemaphore.release();
			}
			return false;
		}
	}
	
	/**
	 * Background consumer thread, one per instance, started by init().
	 */
	private class CSVQueueProcessor extends Thread {
		boolean shutdown = false;
		
		/**
		 * Sets the flag, then wakes the thread if it is waiting so it sees the flag and returns.
		 */
		void shutdown() {
			this.shutdown = true;
			synchronized (this) {
				this.notify();
			}
		}
		
		/**
		 * Single consumer for both queues. It sleeps on its own monitor while both queues are
		 * empty and is woken by addData and notify; an interrupt while waiting ends the thread.
		 * Each round drains all events, then all reads. The events take writeSemaphore themselves
		 * (storeEvent hands it to the scheduled write); the reads are added holding it, so they do
		 * not run alongside a scheduled write that holds the permit.
		 */
		public void run() {
			while (!shutdown) {
				while (eventQueue.isEmpty() && readQueue.isEmpty()) {
					synchronized (this) {
						try {
							// The queues are checked again while holding this monitor, and addData
							// and notify call notify under the same monitor, so an item added
							// after the outer check cannot be missed before wait().
							if (eventQueue.isEmpty() && readQueue.isEmpty() && !shutdown) this.wait();
						} catch (InterruptedException e) {
							shutdown = true;
						}
					}
					if (shutdown) return;
				}
				EventBase eb = null;
				while ((eb = eventQueue.poll()) != null) {
					processEvent(eb);
				}
				try {
					writeSemaphore.acquire();
					
					ReadEvent re = null;
					while ((re = readQueue.poll()) != null) {
						addDataReal(re);
					}
				} catch (Exception e) {
					log.error("", e);
				} finally {
					writeSemaphore.release();
				}
			}
		}
	}
}
