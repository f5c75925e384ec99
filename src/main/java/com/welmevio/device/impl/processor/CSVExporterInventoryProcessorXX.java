/*
 * Writes tag reads and device events as CSV lines to live files and to a socket listener, moving
 * files aside by size and running logrotate. onInit reads the settings. initResources then
 * installs the logrotate configuration and schedules a first rotation, and init registers the cron
 * statistics callback, the read cache, the column headers, the listener and the batch consumer.
 * notify filters events into a bounded queue. process, run per batch of reads, drains that queue,
 * fills two in-memory exporters, sends them, appends them to the files and clears them. A failed
 * patch sets onError, which stops both notify and process.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.impl.advannetlib.AdvanNetLibSocketListener;
import com.welmevio.os.OSUtil;
import com.welmevio.os.linux.LinuxUtil;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.PatchManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.CSVProcessor;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CSVUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.InventoryCoreUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.collections.Object2ObjectHashMap;
import com.welmevio.util.collections.Z0TagDataXValueLessExpireCache;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.Z0InMemoryCSVExporter;
import com.welmevio.util.io.MyByteArrayOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.URLUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.jctools.queues.SpscArrayQueue;

/**
 * The CronCallback role is callback, which logs statistics; the EventListener role is notify; the
 * TagDataXBatchProcessor role is process.
 */
public class CSVExporterInventoryProcessorXX extends AbstractService implements
         CronCallback, CSVProcessor, EventListener, TagDataXBatchProcessor {

   private static ClassLog log = ClassLogFactory.getLog("[CSV]");

   /**
    * Rounded up to a power of two. For example, a configured 1000 becomes 1024. The queue is
    * thread-safe, because notify also removes the oldest events when it is full while process
    * drains it.
    */
   private final static int MAX_QUEUE_SIZES = MathUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.cvs.MaxQueueSize", "com.welmevio.cvs.MaxQueueSize", 1024));
   /**
    * Path of the logrotate configuration that installPatchLogrotate181127 writes and that
    * logrotateCommand passes to logrotate.
    */
   private final static String LOGROTATE_CONF_FILE = ConfigurationHelper.getGlobal().getStringX("com.welmevio.cvs.LogrotateConfFile", "com.welmevio.cvs.LogrotateConfFile", "/etc/logrotate-csv.conf");
   /**
    * Classpath template for that configuration; its ${data} and ${reads} placeholders are replaced
    * with the two rotate file names.
    */
   private final static String LOGROTATE_CONF_RESOURCE = ConfigurationHelper.getGlobal().getStringX("com.welmevio.cvs.LogrotateConfResource", "com.welmevio.cvs.LogrotateConfResource", "META-INF/etc/logrotate-csv.conf");
   private String[] logrotateCommand = new String[]{"/bin/sh", "-c", "/usr/sbin/logrotate " + LOGROTATE_CONF_FILE};
   /**
    * onInit replaces this with a command built from the configured file paths, so this initial
    * value applies only before onInit has run.
    */
   private String[] removeOldestCommand = new String[]{
               "/bin/sh", "-c", "rm /home/welmevio/var/*;rm -rf /home/welmevio/var/csvs/*.gz;rm -rf /home/welmevio/var/log/*.gz;truncate /home/welmevio/var/log/AdvanNet.log --size 0;truncate /home/welmevio/var/csvs/events.csv --size 0;truncate /home/welmevio/var/csvs/reads.csv --size 0"
   };

   /**
    * Shared key for both error-report checks in process.
    */
   private static final String ERROR1_ID = "CVS_X_ERR1";
   /**
    * Five minutes in milliseconds (5*60*1000 = 300,000): the frequency given to
    * LogUtil.shouldLogWithTimeFrequency before an export error is logged.
    */
   private static final long ERROR1_FREQ = 5 * 60 * 1000;
   /**
    * Five hours (18,000,000 ms): the frequency for the status-message check, which is reached only
    * after the five-minute check passes. It is also passed as the status message's own period.
    */
   private static final long ERROR2_FREQ = 5 * 60 * 60 * 1000;

   /**
    * Path of the live data file for events, and for reads when they go there; init builds csvFile
    * from it.
    */
   private String baseName;
   /**
    * Path of the live raw-reads file, written only when exportRawData is set; init builds
    * rawReadsFile from it.
    */
   private String rawReadsName;
   private String dateFormat;
   private String cronSpec;
   private String epcEncoding;
   /**
    * Column lists for the data and raw files. Each line in process is written with these lists,
    * and init turns the same lists into the exporter headers.
    */
   private List<CSVUtil.Header> columns = null;
   private List<CSVUtil.Header> columnsReads = null;

   /**
    * Handle of the cron registration, kept so init can remove the old one before adding a new one.
    */
   private CronHandler cronHandler;

   /**
    * Sendable rules from onInit: event class mapped to its allowed type names, consulted by
    * EventUtil.isSendable.
    */
   private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
   /**
    * Type names rejected by isBlocked; empty when blockedMessages is unset.
    */
   private Set<String> blockedMessageTypes;

   private boolean enabled = true;
   final Lock lock = new ReentrantLock();
   final Condition allEmpty = lock.newCondition();
   /**
    * Running line numbers handed to each exported line: counter_data for the data file and
    * counter_reads for the raw file. They only grow, including for lines later dropped by a failed
    * write.
    */
   private long counter_data = 0;
   private long counter_reads = 0;
   /**
    * In-memory buffer for data-file lines, both events and reads. fromString maps a column name to
    * CSVUtil.Header so init can build headers from the configured list. process clears it in its
    * finally block.
    */
   private CSVExporter exporter = new Z0InMemoryCSVExporter() {
      @Override
      public CSVHeader fromString(String string) {
         return CSVUtil.Header.valueOf(string);
      }
   };;

   /**
    * Same as exporter, but for the raw-reads file.
    */
   private CSVExporter rawReadsExporter = new Z0InMemoryCSVExporter() {
      @Override
      public CSVHeader fromString(String string) {
         return CSVUtil.Header.valueOf(string);
      }
   };;
   private boolean addDefaultCSVColumns;

   private Queue<DeviceEvent> eventQueue = new ArrayBlockingQueue<DeviceEvent>(MAX_QUEUE_SIZES);
   /**
    * Expiring set of seen reads built with antenna use on; when null, every read goes to the data
    * file.
    */
   private Z0TagDataXValueLessExpireCache csvCacheX;
   private int csvCacheTimeSecs;
   /**
    * maxFileSize is the byte size above which a live file is moved; minUsableSpace is the
    * free-space floor below which rotateFile wipes the files.
    */
   private long maxFileSize;
   private long minUsableSpace;
   private long writePeriod;
   private File csvFile;
   private File rawReadsFile;

   /**
    * Rotate targets: a live file past maxFileSize is moved to these paths, which the logrotate
    * template names.
    */
   private File csvLogrotateFile;
   private File rawLogrotateReadsFile;
   /**
    * th counts reads per batch and feeds the "Exported lines/s" figure in callback; inEvents
    * counts events accepted for queueing.
    */
   private ThroughputX th = ThroughputX.getThroughput(5000);
   private ThroughputX inReads = ThroughputX.getThroughput(5000);
   private ThroughputX inEvents = ThroughputX.getThroughput(5000);
   /**
    * Running totals read by callback. lastReads and lastEvents hold the totals from its previous
    * logged run, so it logs only when something changed.
    */
   private long exportedEvents;
   private long exportedReads;
   private long lastReads;
   private long lastEvents;
   /**
    * addReadsToDataFile sends every read straight to the data exporter, bypassing the cache.
    * checkFiles reopens both files on each written batch.
    */
   private boolean addReadsToDataFile;
   private boolean checkFiles;
   /**
    * nanoTime of the last rotation check; onInit moves it one period into the future.
    */
   private long lastRotate = System.nanoTime();
   private long checkRotatePeriod;
   /**
    * Open handles for the live files. process opens them lazily and rotateFile replaces them.
    */
   private RandomAccessFile bos;
   private RandomAccessFile rawReadsBos;
   private String csvLogrotateName;
   private String rawReadsLogrotateName;
   private SchedulerService ss;
   /**
    * Socket server created once in init; process sends the buffered exporters through it.
    */
   private AdvanNetLibSocketListener listener;
   private Map clientThread;
   private MyByteArrayOutputStream tmpOs = new MyByteArrayOutputStream(4096);
   private int initialClients;
   private int maxClients;
   private int port;
   /**
    * Set when the logrotate patch fails; notify and process then return at once.
    */
   private boolean onError;
   private boolean exportRawData;

   @Override
   public void onInit() {
      super.onInit();
      ConfigurationHelper ch = this.getConfigurationHelper();
      // Sendable-event rules. Each entry gives an eventTypeClass and an eventType holding a
      // comma-separated list of type names.
      List<Map> l = ch.getList(new String[] {"sendableEvents", "xsendableEvents", "ysendableEvents", "zsendableEvents"}, new String[] {"sendableEvent", "xsendableEvent", "ysendableEvent", "zsendableEvent"});
      if (l != null) {
         for (Map m : l) {
            try {
               String eventTypeClass = (String) m.get("eventTypeClass");
               // A class that cannot be loaded throws here; that entry is logged and skipped, and
               // the remaining entries still load.
               Class clazz = Class.forName(eventTypeClass);
               String eventType = (String) m.get("eventType");
               List<String> list = StringUtil.toList(eventType, ",");
               // An entry without eventType maps to an empty list.
               eventTypes.put(clazz, list != null ? list : Collections.EMPTY_LIST);
            } catch (Exception e) {
               log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: " + m.get("eventTypeClass") + ". Error message: " + e.getMessage());
               if (log.isDebugEnabled()) {
                  log.debug("", e);
               }
            }
         }
      }

      String s = ch.getString("blockedMessages");
      if (!ObjectHelper.isVoid(s)) {
         blockedMessageTypes = StringUtil.toSet(s, ",");
      } else {
         blockedMessageTypes = Collections.EMPTY_SET;
      }

      dateFormat = ch.getString("dateFormat", "yyyyMMdd_HHmm_ss_SSS");

      // A missing key, or one whose value comes back null, gives the default list. Names for which
      // Header.valueOf returns null are logged and left out.
      if (ch.existsKey("columns")) {
         String tmp = ch.getString("columns");
         if (tmp == null) {
            columns = CSVUtil.STATIC_CSV_DEF_COLUMNS_LIST;
         } else {
            columns = new ArrayList<CSVUtil.Header>();
            List<String> list = StringUtil.toList(tmp, ",");
            for (String col : list) {
               CSVUtil.Header h = CSVUtil.Header.valueOf(col);
               if (h != null) {
                  columns.add(h);
               } else {
                  log.warn("Unknown header: " + col);
               }
            }
         }
      } else {
         columns = CSVUtil.STATIC_CSV_DEF_COLUMNS_LIST;
      }

      // Same parsing rules as columns, applied to the raw-reads file.
      if (ch.existsKey("columnsReads")) {
         String tmp = ch.getString("columnsReads");
         if (tmp == null) {
            columnsReads = CSVUtil.STATIC_CSV_DEF_COLUMNS_LIST;
         } else {
            columnsReads = new ArrayList<CSVUtil.Header>();
            List<String> list = StringUtil.toList(tmp, ",");
            for (String col : list) {
               CSVUtil.Header h = CSVUtil.Header.valueOf(col);
               if (h != null) {
                  columnsReads.add(h);
               } else {
                  log.warn("Unknown header: " + col);
               }
            }
         }
      } else {
         columnsReads = CSVUtil.STATIC_CSV_DEF_COLUMNS_LIST;
      }

      // System-property placeholders in the paths are resolved by
      // StringUtil.replaceSystemProperties before any use.
      baseName = StringUtil.replaceSystemProperties(ch.getString("csvFile", "/home/welmevio/csvs/data.csv"));

      rawReadsName = StringUtil.replaceSystemProperties(ch.getString("csvReadsFile", "/home/welmevio/csvs/reads.csv"));

      csvLogrotateName = StringUtil.replaceSystemProperties(ch.getString("csvLogrotateFile", "/home/welmevio/var/csvs/data.csv"));

      rawReadsLogrotateName = StringUtil.replaceSystemProperties(ch.getString("csvReadsLogrotateFile", "/home/welmevio/var/csvs/reads.csv"));

      // Parent directories of all four files are created up front, so the later opens and moves
      // have a directory to work in.
      FileUtil.makeSureDirectoryExists(new File(baseName).getParentFile());

      FileUtil.makeSureDirectoryExists(new File(rawReadsName).getParentFile());

      FileUtil.makeSureDirectoryExists(new File(csvLogrotateName).getParentFile());

      FileUtil.makeSureDirectoryExists(new File(rawReadsLogrotateName).getParentFile());

      // Builds the low-space cleanup command from the configured directories, so archives next to
      // custom paths are removed too. The parts are joined with ';', so the shell runs each one
      // even if an earlier rm fails.
      StringBuilder sb = new StringBuilder();
      sb.append("rm /home/welmevio/var/*;");
      sb.append("rm /home/welmevio/logs/*.gz;");
      sb.append("rm " + new File(baseName).getParentFile().getAbsolutePath() + "/*.gz;");
      sb.append("rm " + new File(rawReadsName).getParentFile().getAbsolutePath() + "/*.gz;");
      sb.append("rm " + new File(csvLogrotateName).getParentFile().getAbsolutePath() + "/*.gz;");
      sb.append("rm " + new File(rawReadsLogrotateName).getParentFile().getAbsolutePath() + "/*.gz;");

      sb.append("rm -rf /home/welmevio/var/log/*.gz;");
      sb.append("truncate /home/welmevio/var/log/AdvanNet.log --size 0;");
      sb.append("truncate /home/welmevio/logs/AdvanNet.log --size 0;");

      // Truncating keeps the live files in place instead of deleting them; rotateFile also cuts
      // its open handles to zero after this runs.
      sb.append("truncate " + new File(baseName).getAbsolutePath() + " --size 0;");
      sb.append("truncate " + new File(rawReadsName).getAbsolutePath() + " --size 0");
      removeOldestCommand = new String[] {"/bin/sh", "-c", sb.toString()};

      addDefaultCSVColumns = ch.getBoolean("addDefaultCSVColumns", true);

      addReadsToDataFile = ch.getBooleanX("addReadsToDataFile", "com.welmevio.csv.AddReadsToDataFile", false);
      checkFiles = ch.getBooleanX("checkFiles", "com.welmevio.csv.CheckFiles", false);
      exportRawData = ch.getBooleanX("exportRawData", "com.welmevio.csv.ExportRawData", false);

      cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0,10,20,30,40,50 * * * *");

      epcEncoding = ch.getString("encoding");
      if (ObjectHelper.isVoid(epcEncoding)) {
         epcEncoding = TagUtil.epcEncoding;
      }

      // Cache time is passed through MathUtil.limit with bounds of 15 s and 6000 s (100 minutes);
      // the default is 600 s.
      csvCacheTimeSecs = MathUtil.limit(ch.getInt("csvCacheTime", 600), 15, 100 * 60);

      // maxFileSize defaults to 10 MB with bounds of 1 and 25 MB. minUsableSpace defaults to 80 MB
      // with bounds of 20 and 200 MB.
      maxFileSize = MathUtil.limit(ch.getInt("maxFileSize", 10 * 1024 * 1024), 1024 * 1024, 25 * 1024 * 1024);
      minUsableSpace = MathUtil.limit(ch.getInt("minUsableSpace", 80 * 1024 * 1024), 20 * 1024 * 1024, 200 * 1024 * 1024);
      // Stored in nanoseconds: the default of 60 s becomes 60,000,000,000 ns.
      checkRotatePeriod = TimeUnit.SECONDS.toNanos(MathUtil.limit(ch.getInt("checkRotatePeriod", 60), 30, 600));
      // Pushes the first check out. process rotates when now - lastRotate > checkRotatePeriod, so
      // with 60 s the first check comes about 120 s after onInit.
      lastRotate = System.nanoTime() + checkRotatePeriod;
      writePeriod = ch.getInt("writePeriod", 1000);
      // Scheduler service that doLogRotate uses to run logrotate as a scheduled task.
      ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
      // Creates the default log and CSV files under /home/welmevio/var; a failure is only printed
      // and startup continues.
      String[] initCommand = {"/bin/sh", "-c", "touch /home/welmevio/var/log/AdvanNet.log;touch /home/welmevio/var/csvs/data.csv;touch /home/welmevio/var/csvs/reads.csv"};
      try {
         OSUtil.runOSCommand(initCommand, null, null);
      } catch (IOException e) {
         e.printStackTrace();
      }
      // Listener settings that init passes to AdvanNetLibSocketListener: initial and maximum
      // clients, port 3178 by default, and the clientThread map.
      maxClients = ch.getInt("maxClients", 2);
      initialClients = ch.getInt("initialClients", 1);
      port = ch.getInt("port", 3178);
      clientThread = ch.getMap("clientThread");

      // Install the logrotate patch and run an initial logrotate
      initResources();
      init();
   }

   /**
    * Installs the logrotate patch through PatchManager, then schedules a logrotate run. fromXMap
    * calls it again when a file name changes. A failure in scheduling is logged, not thrown.
    */
   private void initResources() {

      PatchManager pm = PatchManager.getGlobal();
      PatchManager.PatchStatus status = pm.installPatch("181127_LOGROTATE", new PatchManager.Patch() {
         @Override
         public boolean install() {
            return installPatchLogrotate181127();
         }
      }, false);
      log.info("Installed patch 181127_LOGROTATE " + status);
      try {
         log.info("Executing logrotate before data is being generated. This is required to avoid replacing the files " + rawReadsLogrotateName + " and " + csvLogrotateName + " with old data.");
         doLogRotate();
      } catch (Exception e) {
         log.error("Error executing logrotat", e);
      }
   }

   /**
    * Copies the system logrotate configuration and a persist script with owner and mode, then
    * fills the CSV template, writes it to LOGROTATE_CONF_FILE and gives it to root. Any
    * IOException sets onError, which stops all exporting, and the patch reports false.
    */
   private boolean installPatchLogrotate181127() {
      try {
         LinuxUtil.copyResourceToPath("META-INF/etc/logrotate-without-csvs.conf", Paths.get("/etc/logrotate.conf"), "root", "rw-r--r--", true);
         LinuxUtil.copyResourceToPath("META-INF/home/welmevio/bin/welmevio-persist-log.sh", Paths.get("/home/welmevio/bin/welmevio-persist-log.sh"), "welmevio", "rwxr-xr-x", true);
         String content = URLUtil.loadContent(LOGROTATE_CONF_RESOURCE);
         // With default settings, ${data} becomes /home/welmevio/var/csvs/data.csv and ${reads}
         // becomes /home/welmevio/var/csvs/reads.csv.
         content = StringUtil.replaceString(content, "${data}", csvLogrotateName);
         content = StringUtil.replaceString(content, "${reads}", rawReadsLogrotateName);
         if (debug) {
            log.info("Saving resource: " + LOGROTATE_CONF_RESOURCE + " from: " + LOGROTATE_CONF_RESOURCE + ". With: "
                     + content);
         }
         Path target = new File(LOGROTATE_CONF_FILE).toPath();
         FileUtil.stringToFile(target.toFile(), content);
         UserPrincipal owner = target.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("root");
         Files.setOwner(target, owner);
         return true;
      } catch (IOException e) {
         onError = true;
         log.error("Unable to find the persist: " + LOGROTATE_CONF_RESOURCE + ". CSV exporter is disabled", e);
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Called from onInit and again from each fromXMap. Each call rebuilds the cron handler, the
    * read cache and the File objects from the current fields.
    */
   private void init() {
      // Removing the previous cron handler first keeps repeated calls from leaving two statistics
      // callbacks registered.
      if (cronHandler != null) {
         CronManager.getGlobal().removeSpecification(cronHandler);
         cronHandler = null;
      }

      if (cronSpec != null && cronHandler == null) {
         cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
      }

      // Only a non-positive csvCacheTime disables the cache. onInit bounds it to at least 15, but
      // fromXMap assigns it without bounds, so a 0 from there turns filtering off. Rebuilding the
      // cache also forgets every read seen so far.
      if (csvCacheTimeSecs > 0) {
         csvCacheX = new Z0TagDataXValueLessExpireCache.Builder()
                  .doUseAntenna(true)
                  .withTTLNS(TimeUnit.SECONDS.toNanos(csvCacheTimeSecs)).build();
      } else {
         csvCacheX = null;
      }

      // Each header comes from exporter.fromString, that is CSVUtil.Header.valueOf of the column's
      // name.
      if (columns != null && columns.size() > 0) {
         Collection<CSVExporter.CSVHeader> headers = new ArrayList<CSVExporter.CSVHeader>();
         for (CSVUtil.Header h : columns) {
            headers.add(exporter.fromString(h.toString()));
         }
         this.exporter.addHeader(headers);
      }

      if (columnsReads != null && columnsReads.size() > 0) {
         Collection<CSVExporter.CSVHeader> headers = new ArrayList<CSVExporter.CSVHeader>();
         for (CSVUtil.Header h : columnsReads) {
            headers.add(rawReadsExporter.fromString(h.toString()));
         }
         this.rawReadsExporter.addHeader(headers);
      }

      // Files are bound to the names at this point, so later name changes take effect only on the
      // next init.
      if (ObjectHelper.isNotVoid(baseName)) {
         csvFile = new File(baseName);
         csvLogrotateFile = new File(csvLogrotateName);
         log.info("Real-time events file: " + csvFile.getAbsolutePath() + ". Rotate file: " + csvLogrotateFile.getAbsolutePath());
      }
      if (ObjectHelper.isNotVoid(rawReadsName)) {
         rawReadsFile = new File(rawReadsName);
         rawLogrotateReadsFile = new File(rawReadsLogrotateName);
         log.info("Real-time raw reads file: " + rawReadsFile.getAbsolutePath() + ". Rotate file: " + rawLogrotateReadsFile.getAbsolutePath());
      }

      // The listener is created only once, so port and client settings read later do not reach it;
      // it is started only if it is not alive.
      if (this.listener == null) {
         listener = new AdvanNetLibSocketListener("CSV_DATA", port, initialClients,
                  maxClients, clientThread);
      }
      if (!this.listener.isAlive()) {
         listener.start();
      }

      // The tag engine hands each batch of reads to process(TagDataX[], int).
      AdvanNetManager.getGlobal().getTagDataEngine().addBatchConsumer(this);
   }

   private String getCacheKey(EventBaseType type, TagAlarmEvent event) {
      return type + "." + event.getEPC();
   }

   byte[] epc = new byte[128];
   byte[] devid = new byte[128];
   private Location loc;

   /**
    * Cron hook. It logs totals and throughput only when the read or event totals changed since the
    * last logged run, then records them and returns false.
    */
   @Override
   public boolean callback(CronHandler handler) {
      if (lastReads != exportedReads || lastEvents != exportedEvents) {
         log.info("[STATS] Total reads " + exportedReads + ". Total events " + exportedEvents + " Exported lines/s: " + MathUtil.roundTwoDecimals(th.getThroughput()) + ". Event (in: " + inEvents.getThroughput() + " msg/s) queued: " + this.eventQueue.size());
         lastReads = exportedReads;
         lastEvents = exportedEvents;
      }
      return false;
   }

   /**
    * Writes the settings that fromXMap reads back. epcEncoding is stored under "epcEncoding",
    * while onInit reads "encoding".
    */
   @Override
   public Map toXMap() {
      Map m = super.toXMap();
      XMLMarshallableUtil.setString(m, "csvFile", baseName);
      XMLMarshallableUtil.setString(m, "csvReadsFile", rawReadsName);
      XMLMarshallableUtil.setString(m, "dateFormat", dateFormat);
      XMLMarshallableUtil.setString(m, "cronSpec", cronSpec);
      XMLMarshallableUtil.setString(m, "epcEncoding", epcEncoding);
      XMLMarshallableUtil.setInt(m, "csvCacheTime", csvCacheTimeSecs);
      XMLMarshallableUtil.setBoolean(m, "addReadsToDataFile", addReadsToDataFile);
      XMLMarshallableUtil.setBoolean(m, "checkFiles", checkFiles);
      XMLMarshallableUtil.setBoolean(m, "exportRawData", exportRawData);
      return m;
   }

   /**
    * Applies a new configuration. A changed or unset file name is taken over, while a null
    * incoming name leaves the old one, and initResources reruns the patch and a logrotate. The
    * rotate paths are not read here. init then rebuilds the runtime state.
    */
   @Override
   public void fromXMap(Map m) throws InvalidFormatException {
      super.fromXMap(m);
      String baseNameTmp = XMLMarshallableUtil.getString(m, "csvFile");
      String rawReadsNameTmp = XMLMarshallableUtil.getString(m, "csvReadsFile");
      cronSpec = XMLMarshallableUtil.getString(m, "cronSpec");
      dateFormat = XMLMarshallableUtil.getString(m, "dateFormat");
      epcEncoding = XMLMarshallableUtil.getString(m, "epcEncoding");
      // A missing csvCacheTime gives 600; no bounds are applied here.
      csvCacheTimeSecs = XMLMarshallableUtil.getInt(m, "csvCacheTime", 600);

      if (baseName == null || !this.baseName.equals(baseNameTmp)
               || rawReadsName == null || !rawReadsName.equals(rawReadsNameTmp)) {
         if (baseNameTmp != null) {
            this.baseName = baseNameTmp;
         }
         if (rawReadsNameTmp != null) {
            this.rawReadsName = rawReadsNameTmp;
         }
         initResources();
      }

      addReadsToDataFile = XMLMarshallableUtil.getBoolean(m, "addReadsToDataFile", false);
      checkFiles = XMLMarshallableUtil.getBoolean(m, "checkFiles", false);
      exportRawData = XMLMarshallableUtil.getBoolean(m, "exportRawData", false);
      init();
   }

   /**
    * Blocks an event if its own type, or for an EventMessage its wrapped event's type, is listed
    * in blockedMessages; types are compared by toString.
    */
   private boolean isBlocked(DeviceEvent m) {
      String type = m.getType().toString();
      if (blockedMessageTypes.contains(type)) {
         return true;
      }
      if (m instanceof EventMessage) {
         type = ((EventMessage) m).getEvent().getType().toString();
         return blockedMessageTypes.contains(type);
      }

      return false;
   }

   @Override
   public void notify(EventBase event) {
      if (!enabled) {
         return;
      }
      if (onError) {
         return;
      }
      if (!(event instanceof DeviceEvent)) {
         log.warn("Unsupported event type: " + event);
         return;
      }
      DeviceEvent de = (DeviceEvent) event;
      // A multi-event is unpacked, and each inner event is judged and queued on its own; the
      // wrapper itself is never queued.
      if (DeviceMultiEvent.EventType.MULTI_EVENT == event.getType()) {
         DeviceMultiEvent me = (DeviceMultiEvent) event;
         for (DeviceEvent tmp : me.getEvents()) {
            // The decision is cached by event type. The first event of a type runs
            // EventUtil.isSendable, and its answer is reused for every later event of that type.
            Boolean sendable = getCacheValue(tmp.getType());
            if (sendable == null) {
               if (EventUtil.isSendable(tmp, eventTypes)) {
                  sendable = true;
               } else {
                  sendable = false;
               }
               putInCache(tmp.getType(), sendable);
            }
            if (sendable) {
               try {
                  // Errors are logged per event, so one failing inner event does not stop the
                  // rest.
                  addEventToQueue(tmp);
               } catch (Exception e) {
                  log.error("Error processing event", e);
               }
            }
         }
      } else {
         Boolean sendable = getCacheValue(de.getType());
         if (sendable == null) {
            if (EventUtil.isSendable(de, eventTypes)) {
               sendable = true;
            } else {
               sendable = false;
            }
            putInCache(de.getType(), sendable);
         }
         if (sendable) {
            try {
               addEventToQueue(de);
            } catch (Exception e) {
               log.error("Error processing event", e);
            }
         }
      }
   }
   /**
    * Sendable decisions per event type, filled by notify; the shown code only adds entries.
    */
   private Object2ObjectHashMap<EventBaseType, Boolean> cache = new Object2ObjectHashMap();

   protected Boolean getCacheValue(EventBaseType type) {
      return cache.get(type);
   }

   protected void putInCache(EventBaseType type, boolean sendable) {
      this.cache.put(type, sendable);
   }

   /**
    * Blocked events are dropped but still report true; every path returns true, and the three
    * branches queue in the same way.
    */
   private boolean addEventToQueue(DeviceEvent event) {
      if (isBlocked(event)) {
         return true;
      }
      if (event instanceof TagAlarmEvent) {
         TagAlarmEvent tae = (TagAlarmEvent) event;
         if (tae.containsEPC()) {
            String key = getCacheKey(event.getType(), tae);
            inEvents.hit();
            // When the queue is full, the 256 oldest events are discarded before adding. With 1024
            // slots that leaves 768 plus the new one, 769. If the capacity is 256 or less, the
            // queue is emptied first.
            if (!eventQueue.offer(event)) {
               log.warn("Events queue is full. Removing oldest elements.");
               int i = 256;
               while (i-- > 0) {
                  eventQueue.poll();
               }
               eventQueue.add(event);
            }
            return true;
         } else {
            inEvents.hit();
            if (!eventQueue.offer(event)) {
               log.warn("Events queue is full. Removing oldest elements.");
               int i = 256;
               while (i-- > 0) {
                  eventQueue.poll();
               }
               eventQueue.add(event);
            }
            return true;
         }
      } else {
         inEvents.hit();
         if (!eventQueue.offer(event)) {
            log.warn("Events queue is full. Removing oldest elements.");
            int i = 256;
            while (i-- > 0) {
               eventQueue.poll();
            }
            eventQueue.add(event);
         }
         return true;
      }
   }

   /**
    * Called by the tag engine for each batch; only the first length entries of buffer are used.
    */
   @Override
   public void process(TagDataX[] buffer, int length) {
      if (onError) {
         return;
      }
      boolean export = false;
      boolean exportRaw = false;
      for (int i = 0; i < length; i++) {
         // addReadsToDataFile takes priority. When both flags are set, reads go to the data file
         // and the raw file gets none.
         if (addReadsToDataFile) {
            InventoryCoreUtil.exportRead(exporter, buffer[i], ++this.counter_data, this.columns);
            export = true;
         } else if (exportRawData) {
            InventoryCoreUtil.exportRead(rawReadsExporter, buffer[i], ++this.counter_reads, this.columnsReads);
            exportRaw = true;
         }
      }
      // Counts the whole batch, whatever the flags say.
      th.hit(length);
      exportedReads += length;
      // Events are drained only here, so they reach the file only when a batch of reads arrives;
      // each event takes the next counter_data number.
      if (!eventQueue.isEmpty()) {
         DeviceEvent eb;
         while ((eb = eventQueue.poll()) != null) {
            InventoryCoreUtil.exportEvent(exporter, eb, ++this.counter_data, this.columns);
            exportedEvents++;
            export = true;
         }
      }
      // The socket gets the buffers as they stand now, before the cached reads below are added to
      // exporter. A send failure is only printed.
      try {
         if (exportRaw && listener != null) {
            listener.send(rawReadsExporter);
         }
         if (export && listener != null) {
            listener.send(exporter);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Export reads to the data file, skipping recently seen tags when the cache is enabled
      if (!addReadsToDataFile) {
         // With the cache on, a read is written only when csvCacheX.addIfAbsent returns true, so
         // repeats within the cache lifetime are left out.
         for (int i = 0; i < length; i++) {
            if (csvCacheX == null) {
               InventoryCoreUtil.exportRead(exporter, buffer[i], ++this.counter_data, this.columns);
               export = true;
            } else {
               if (csvCacheX.addIfAbsent(buffer[i])) {
                  InventoryCoreUtil.exportRead(exporter, buffer[i], ++this.counter_data, this.columns);
                  export = true;
               }
            }
         }
      }
      // With nothing buffered, no file is touched and no rotation check runs.
      if (!export && !exportRaw) {
         return;
      }
      try {
         // With checkFiles, each written batch reopens both paths, so files moved or recreated
         // elsewhere are picked up; mode "rw" creates a missing file.
         if (this.checkFiles || bos == null) {
            if (bos != null) {
               bos.close();
            }
            bos = new RandomAccessFile(csvFile, "rw");
         }
         if (this.checkFiles || rawReadsBos == null) {
            if (rawReadsBos != null) {
               rawReadsBos.close();
            }
            rawReadsBos = new RandomAccessFile(rawReadsFile, "rw");
         }
         if (export && bos != null && bos != null) {
            exporter.export(bos, true, false);
         }
         if (exportRaw && rawReadsBos != null && rawReadsBos != null) {
            rawReadsExporter.export(rawReadsBos, true, false);
         }
         // Rotation is checked at most once per checkRotatePeriod, and only after both writes
         // succeed.
         long now = System.nanoTime();
         if (now - lastRotate > checkRotatePeriod) {
            this.rotateFile();
            lastRotate = now;
         }
      } catch (IOException e) {
         // The log line is gated by the five-minute frequency, and inside it the status message by
         // the five-hour one, both under ERROR1_ID.
         if (LogUtil.shouldLogWithTimeFrequency(ERROR1_ID, ERROR1_FREQ)) {
            log.error("", e);
            if (LogUtil.shouldLogWithTimeFrequency(ERROR1_ID, ERROR2_FREQ)) {
               AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
                        AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                                 "CSV cannot be exported: " + e.getMessage(), e), true, ERROR2_FREQ);
            }
         }
         // A full disk triggers an immediate rotateFile, whose free-space check can wipe the
         // files.
         if ("No space left on device".equals(e.getMessage())) {
            try {
               rotateFile();
            } catch (Exception e2) {
               e2.printStackTrace();
            }
         }
      } catch (Exception e) {
         if (LogUtil.shouldLogWithTimeFrequency(ERROR1_ID, ERROR1_FREQ)) {
            log.error("", e);
            if (LogUtil.shouldLogWithTimeFrequency(ERROR1_ID, ERROR2_FREQ)) {
               AdvanNetManager.getGlobal().getAdvanNetStatus().addMessage(
                        AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                                 "CSV cannot be exported: " + e.getMessage(), e), true, ERROR2_FREQ);
            }
         }
      } finally {
         // Both buffers are cleared whether or not the write worked, so a failed batch is dropped
         // rather than retried with the next one.
         exporter.clearData();
         rawReadsExporter.clearData();
      }
   }

   /**
    * Returns true only when at least one file was moved. Free space is checked first: below
    * minUsableSpace the cleanup command runs, both handles are cut to zero, and no size check
    * follows. Otherwise each live file larger than maxFileSize is moved to its rotate path and
    * reopened empty, and logrotate is scheduled.
    */
   private boolean rotateFile() throws IOException {
      boolean rotateEvents = false;
      boolean rotateReads = false;
      // Sizes are read from the files on disk, not from the open handles.
      long csvFileSize = csvFile.length();
      long csvReadsFileSize = rawReadsFile.length();
      // Free space is measured only on the file system holding csvFile.
      long usable = csvFile.getUsableSpace();
      if (usable < minUsableSpace) {
         log.warn("Detected low usable space in csvs directory[" + csvFile.getParent() + "/..] "
                  + (usable / 1024) + " Kbytes");
         log.warn("Removing content in: " + csvFile.getParent());
         removeOldest();
         // The handles are truncated too, which moves their file pointers to zero, so the next
         // write starts at the top instead of at the old offset.
         bos.setLength(0);
         rawReadsBos.setLength(0);
         return false;
      }

      // Example: with the 10 MB default (10,485,760 bytes), a data file of 10,485,761 bytes is
      // rotated.
      if (csvFileSize > maxFileSize) {
         log.info("Reached maximum file[" + csvFile.getAbsolutePath() + "-" + bos.getFD() + "-] size " + ((float) csvFileSize / (1024 * 1024))
                  + " MB. Max: " + (this.maxFileSize / (1024 * 1024)) + " MB");
         rotateEvents = true;
      }
      if (csvReadsFileSize > maxFileSize) {
         log.info("Reached maximum file[" + rawReadsFile.getAbsolutePath() + "-" + rawReadsBos.getFD() + "-] size " + ((float) csvReadsFileSize / (1024 * 1024))
                  + " MB. Max: " + (this.maxFileSize / (1024 * 1024)) + " MB");
         rotateReads = true;
      }
      if (!rotateEvents && !rotateReads) {
         return false;
      }
      long ts = System.nanoTime();
      if (rotateEvents) {
         try {
            log.info("Moving from " + csvFile.getAbsolutePath() + " to " + csvLogrotateFile.getAbsolutePath());
            // ATOMIC_MOVE throws if the move cannot be done atomically, for example across file
            // systems; the exception is only printed.
            Files.move(csvFile.toPath(), csvLogrotateFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            try {
               bos.close();
            } catch (IOException e2) {
               e2.printStackTrace();
            }
            // The live path is reopened at length zero in the finally block, so writing continues
            // on a fresh file.
            bos = new RandomAccessFile(csvFile, "rw");
            bos.setLength(0);
            log.info("New file[" + csvFile.getAbsolutePath() + "-" + bos.getFD() + "-]");
         }
      }
      if (rotateReads) {
         try {
            log.info("Moving from " + rawReadsFile.getAbsolutePath() + " to " + rawLogrotateReadsFile.getAbsolutePath());
            Files.move(rawReadsFile.toPath(), rawLogrotateReadsFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               rawReadsBos.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
            rawReadsBos = new RandomAccessFile(rawReadsFile, "rw");
            rawReadsBos.setLength(0);
            log.info("New file[" + rawLogrotateReadsFile.getAbsolutePath() + "-" + rawReadsBos.getFD() + "-]");
         }
      }
      // Scheduled after both moves, so the rotate files are already in place when the task is
      // queued.
      doLogRotate();
      log.info("One or more CSV data files required rotation. Ellapsed time: " + ((System.nanoTime() - ts) / 1000) + " us");
      return true;

   }

   /**
    * Queues a scheduler task with zero delay that runs logrotate with LOGROTATE_CONF_FILE and logs
    * the command output and the time taken.
    */
   private void doLogRotate() {
      ss.scheduleTask(new SchedulerServiceCallback() {
         @Override
         public String getName() {
            return "LogRotateTask";
         }

         @Override
         public boolean callback() {
            long ts = System.nanoTime();
            try {
               try {
                  BufferedReader[] out = OSUtil.runOSCommandX(logrotateCommand, null, null);
                  log.info(OSUtil.processRunOSCommandX(out));
               } catch (IOException e) {
                  e.printStackTrace();
                  // When logrotate cannot create its state file, /var/lib/logrotate is created and
                  // any existing status file is deleted; each of these steps only prints its own
                  // failure.
                  if (e.getMessage().contains("error creating state file /var/lib/logrotate/status")) {
                     try {
                        Files.createDirectory(Paths.get("/var/lib/logrotate"));
                     } catch (IOException e1) {
                        e1.printStackTrace();
                     }
                     try {
                        Files.delete(Paths.get("/var/lib/logrotate/status"));
                     } catch (IOException e1) {
                        e1.printStackTrace();
                     }
                  }
               } catch (Throwable e) {
                  e.printStackTrace();
               }
            } catch (Throwable e) {
               throw e;
            }
            log.info("Spawned logrotate process in: " + ((System.nanoTime() - ts) / 1000) + " us");
            return false;
         }
      }, 0, java.util.concurrent.TimeUnit.MILLISECONDS);
   }

   /**
    * Runs the shell command built in onInit. It deletes files directly under /home/welmevio/var,
    * removes gz archives in the log and csv directories, and truncates the AdvanNet logs and both
    * live CSV files. A failure is only printed.
    */
   private void removeOldest() {
      try {
         OSUtil.runOSCommand(removeOldestCommand, null, null);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Does nothing: the listener, open files and cron registration are left as they are.
    */
   @Override
   public void shutdown() {
   }

   public static void main(String[] args) {
   }

   /**
    * Each getter builds a new File from the current name, so it reflects names set by fromXMap
    * even before init rebinds csvFile and rawReadsFile.
    */
   public File getCSVDataFile() {
      return new File(baseName);
   }

   public File getCSVReadsFile() {
      return new File(rawReadsName);
   }

   public File getCSVDataLogFile() {
      return new File(csvLogrotateName);
   }

   public File getCSVReadsLogFile() {
      return new File(rawReadsLogrotateName);
   }

   @Override
   public void addHiddenAttribute(String att) {
   }

   @Override
   public void addHiddenAttributes(Collection<String> atts) {
   }

}
