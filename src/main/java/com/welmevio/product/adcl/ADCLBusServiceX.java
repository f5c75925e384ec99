/*
 * Receives framework events, filters them by configured event types and blocked message types, and
 * puts them on a bounded multi-producer queue. A single EventDispatcher thread drains that queue
 * into posts to the cloud instance from AdvanCloudManager.getGlobal(). onInit reads configuration
 * and starts the dispatcher; start schedules a periodic connection check and registers for
 * framework alarms; stop wakes the dispatcher, waits two seconds, stops the cloud instance and
 * then shuts the dispatcher down. The dispatcher routes each event by type to a send method, which
 * suppresses repeats through busEpcCache, resolves sender and receiver ids per antenna port or per
 * zone, and calls postToBus. The connection flag is written by the scheduled check and read by the
 * post paths; fromXMap and setEnabled re-apply the enabled state to the dispatcher, and fromXMap
 * to the check task too.
 */
package com.welmevio.product.adcl;

import bsh.EvalError;
import bsh.Interpreter;

import com.welmevio.device.impl.DefaultTagAlarmEvent;
import com.welmevio.device.impl.DefaultTagEventX;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.product.adcl.model.ADPYPurchase;
import com.welmevio.product.adcl.model.ADPYRead;
import com.welmevio.product.adcl.model.ADPYReturn;
import com.welmevio.product.adcl.model.AdvanPayData;
import com.welmevio.spec.advancloud.ADCLSettingsExporter;
import com.welmevio.spec.advancloud.AdvanCloudManager;
import com.welmevio.spec.advancloud.SCloudInstance;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DisabledTag;
import com.welmevio.spec.event.DisabledTagsChangedEvent;
import com.welmevio.spec.event.HysteresisEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.event.TagWriteEvent;
import com.welmevio.spec.event.USBSentEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.zone.VirtualZone;
import com.welmevio.util.AdvanCloudUtil;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagDataUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.BitUtil;
import org.jctools.queues.MpscArrayQueue;

public class ADCLBusServiceX extends AbstractService implements ADCLSettingsExporter, EventListener, MessageService, XMLMarshallable, AlarmManagement.AlarmListener {

  /**
   * Read once at class load from the global configuration; when either injection flag is true,
   * onInit schedules synthetic event batches, and notify ignores real events because
   * usingInjection gets set.
   */
  private static final boolean INJECT_PAY_DATA = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.adcl.InjectPayData", "com.welmevio.adcl.InjectPayData", false);
  private static final boolean INJECT_SAFE_DATA = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.adcl.InjectSafeData", "com.welmevio.adcl.InjectSafeData", false);
  /**
   * Seconds between injected batches; the first batch comes 60 seconds after onInit schedules the
   * task.
   */
  private static final int INJECT_PERIOD_SECS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.adcl.InjectPeriodSecs", "com.welmevio.adcl.InjectPeriodSecs", 600);
  /**
   * Milliseconds the dispatcher sleeps before its next pass after an error escapes processing; the
   * normal pause is the 100 ms held in resolution.
   */
  private static final int RESOLUTION_IN_ERROR = ConfigurationHelper.getGlobal().getIntX("com.welmevio.adcl.ErrorWaitTime", "com.welmevio.adcl.ErrorWaitTime", 30000);

  /**
   * Used as the throttle key that limits full dispatcher stack traces to one per 30 minutes.
   */
  private static final String URL_KEY = "URLXT";

  private static final ClassLog log = ClassLog.getClassLog("[ADVANCLOUD]");

  /**
   * A fromid or toid value starting with this prefix is treated as a BeanShell script rather than
   * as a ${ANTENNA_PORT} template; see addToBeanShell and addContextInfo.
   */
  private static final String BEANSHELL_PREFIX = "@bsh:";


  private static final int DEF_INV_QUEUE_MAX = 512;


  /**
   * Filled in onInit from sendableEvents entries, each an event class with an optional comma list
   * of type names; notify passes it to AdvanNetEventUtil.isSendable to decide whether an event is
   * sent at all.
   */
  private Map<Class, Collection<String>> eventTypes;
  /**
   * Message or event type names whose messages are never queued; an empty set when blockedMessages
   * is not configured.
   */
  private Set<String> blockedMessageTypes;

  private String protocol;
  private String host;
  private String template;
  private String options;
  private String deviceId;
  private String context;
  private int port;
  private String token;

  private String toid;
  private String fromid;

  private boolean debug;
  private boolean verbose;
  private boolean sendSensorMeasure;
  private boolean sendHysData;

  /**
   * Created lazily by addToBeanShell only when some id uses the script prefix, so addContextInfo
   * uses it only when a script body was stored.
   */
  private Interpreter beanshell = null;

  //AdvanNet --> SCloudLib
  private Queue<AdvanNetEvent> queue;

  private Semaphore cronS = new Semaphore(1);
  private String cronResolution;

  /**
   * Held in milliseconds, configured and exported in seconds.
   */
  private long sendInactivityPeriod;
  private long sendMaxPeriod;

  private int maxQueueSize = 0;
  private long lastActivityTime = 0L;
  private long lastSentTime = 0L;

  private CronHandler cronSpec;

  private String opid;

  /**
   * Script bodies with the prefix stripped, or null when the matching plain value is a template.
   */
  private String fromidExpr;
  private String toidExpr;
  private boolean dryRun;

  //SCloudLib
  private volatile boolean adclConnected = false;
  /**
   * Time of the last scheduled connection attempt; it starts at -1, so the first reconnect test in
   * the post paths always passes.
   */
  private long lastAdclConnectionCheck = -1;

  /**
   * Milliseconds for the scheduled connection check: the first run comes after adclInitialDelay
   * (5000 by default), then adclCheckDelay (60000) passes between runs.
   */
  private int adclCheckDelay;
  private int adclInitialDelay;
  /**
   * Seconds a repeat-suppression key stays in busEpcCache; multiplied by 1000 when a key is
   * stored.
   */
  private int maxRepeatPeriodSeconds;
  /**
   * Holds suppression keys built from device id, EPC and antenna port by sendInventory, sendAlarm
   * and sendDisabledTagsChange.
   */
  private ObjectCache busEpcCache;
  /**
   * Minimum milliseconds between reconnect requests made from the post paths.
   */
  private long adclReconnectionPeriod = 5 * 1000; //5 secs

  private boolean sendInventories;
  private boolean sendTagMissings;
  private  boolean sendAdvanPay;
  private  boolean sendUSBSentEvents;
  private boolean sendAlarmEvent;
  private  boolean sendErrors;
  private String alarmLogType;
  private String alarmignoredLogType;
  /**
   * Zones from the zones setting; when non-empty, the post methods address each zone instead of
   * individual antenna ports.
   */
  private Collection<VirtualZone> zones = new HashSet<VirtualZone>();
  private String exportSettingsDir;
  private String encoding;
  /**
   * Kept so reconnectADCL schedules the check only when none exists, and so stop or disabling can
   * cancel it.
   */
  private ScheduledFuture<?> checkTask;
  private boolean postAsLog;
  private String logType;
  private boolean sendRaw;
  private ScheduledFuture<?> injectTask;
  /**
   * Set while injection is active; notify then drops every real event and postToBus logs each
   * post.
   */
  private boolean usingInjection;
  private ScheduledFuture<?> pingTask;
  /**
   * Written only by the dispatcher: 100 in normal passes and RESOLUTION_IN_ERROR after an error.
   */
  private int resolution = 100;
  private EventDispatcher dispatcher;
  /**
   * Queue capacity after rounding to a power of two in onInit.
   */
  private int queueMaxSize;
  /**
   * Looked up lazily in notify; while it is missing or disabled, events are not queued.
   */
  private SCloudService scloudService;

  public ADCLBusServiceX() {
    eventTypes = new HashMap<Class, Collection<String>>();
  }

  /**
   * Reads all settings, builds the event filters, creates the queue and starts the dispatcher, in
   * that order so the dispatcher never runs without a queue; if an injection flag is set, it also
   * schedules synthetic event batches.
   */
  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = getConfigurationHelper();

    //properties
    debug = ch.getBoolean("debug", false);
    verbose = ch.getBoolean("verbose", false);
    encoding = ch.getString("encoding", "gtin96");
    dryRun = ch.getBoolean("dryRun", false);
    adclCheckDelay = ch.getInt("adclCheckDelay", 1000 * 60);
    adclInitialDelay = ch.getInt("adclInitialDelay", 1000 * 5);
    postAsLog = ch.getBoolean("postAsLog", true);
    logType = ch.getString("logType", "");

    // Configured in seconds: the default 240 becomes 240000 ms, and the sendMaxPeriod default of
    // 900 becomes 900000 ms.
    sendInactivityPeriod = ch.getInt("sendInactivityPeriod", 4 * 60) * 1000L;
    sendMaxPeriod = ch.getInt("sendMaxPeriod", 15 * 60) * 1000L;
    maxRepeatPeriodSeconds = ch.getInt("maxRepeatPeriod", 60);

    // A cache object supplied in the configuration takes precedence over the shared named cache.
    busEpcCache = (ObjectCache) ch.getObject("busEpcCache");
    if (busEpcCache == null) {
      //default ObjectCache filter is used
      busEpcCache = ObjectCacheManager.getNew("BUS_EPCFILTER", "BUS_EPCFILTER");
    }
    maxQueueSize = ch.getIntX("maxQueueSize", "com.welmevio.adcl.BusMaxQueueSize", 1024);
    //sendable events
    List<Map> l = ch.getList(new String[]{"sendableEvents", "xsendableEvents", "ysendableEvents", "zsendableEvents"}, new String[]{"sendableEvent", "xsendableEvent", "ysendableEvent", "zsendableEvent"});
    if (l != null) {
      for (Map m : l) {
        try {
          String eventTypeClass = (String) m.get("eventTypeClass");
          Class clazz = Class.forName(eventTypeClass);
          String eventType = (String) m.get("eventType");
          List<String> list = StringUtil.toList(eventType, ",");
          // No type list means every type of that class is sendable.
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
    }
    else {
      blockedMessageTypes = Collections.EMPTY_SET;
    }


    host = ch.getString("host", "bus-host.example");
    template = ch.getString("template", "");
    options = ch.getString("options", "");
    deviceId = ch.getString("deviceId", "");

    // May hold several comma-separated directories with system-property references; export expands
    // and splits it.
    exportSettingsDir = ch.getString("exportSettingsDir", "${user.home}");

    sendAdvanPay = ch.getBoolean("sendAdvanPay", true);
    sendUSBSentEvents = ch.getBoolean("sendUSBSentEvents", false);
    sendInventories = ch.getBoolean("sendInventories", false);
    sendTagMissings = ch.getBoolean("sendTagMissings", false);
    sendAlarmEvent = ch.getBoolean("sendAlarmEvent", true);
    sendSensorMeasure = ch.getBoolean("sendSensorMeasure", false);
    sendHysData = ch.getBoolean("sendHysData", true);
    sendRaw = ch.getBoolean("sendRaw", false);
    token = ch.getString("token");

    // fromid is always read. With zones configured, the zone branches of the post methods use
    // the zone ids as the sender instead.
    String tmp = ch.getString("zones");
    if (!ObjectHelper.isVoid(tmp)) {
      parseZones(tmp);
    }
      // fromid keeps the raw text for export and templating, while fromidExpr holds the script
      // body only when the value carries the script prefix.
      try {
        fromid = ch.getString("fromid");
        fromidExpr = addToBeanShell(ch.getString("fromid"));
      } catch (EvalError evalError) {
        throw new RuntimeException(evalError);
      }
    try {
      toid = ch.getString("toid");
      toidExpr = addToBeanShell(ch.getString("toid"));
    } catch (EvalError evalError) {
      throw new RuntimeException(evalError);
    }
    toid = ch.getString("toid");
    opid = ch.getString("opid");
    alarmLogType = ch.getString("alarmLogType", "alarm");
    alarmignoredLogType = ch.getString("alarmignoredLogType", "alarmignored");

    // Rounded up to the next power of two: the default 512 stays 512, and a setting of 600 becomes
    // 1024.
    queueMaxSize = BitUtil.findNextPositivePowerOfTwo(ch.getIntX("queueMaxSize", "com.welmevio.adcl.QueueMaxSize", 512));
    // Many threads may offer while only the dispatcher thread peeks and polls, matching this
    // queue's multi-producer, single-consumer contract.
    queue = new MpscArrayQueue(queueMaxSize);

    // Starts the dispatcher only when the service is enabled; otherwise any existing dispatcher is
    // stopped.
    startDispatcher();

    if (INJECT_PAY_DATA || INJECT_SAFE_DATA) {
      SchedulerService scheduler = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
      // Schedules only if no injection task is active, so a repeated onInit does not stack tasks.
      if (scheduler != null && (injectTask == null || injectTask.isCancelled() || injectTask.isDone())) {
        log.warn("AdvanCloud injection is enabled. Please make sure this is the intended behaviour.");
        log.warn("Real data upload is disabled.");
        // Dry run is turned off and the service is enabled, so injected events take the full post
        // path; real events are kept out by usingInjection in notify.
        dryRun = false;
        enabled = true;
        usingInjection = true;
        verbose = true;
        injectTask = scheduler.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
          // Created once and refilled on every tick rather than allocated per batch.
          Random r = new Random();
          DefaultTagAlarmEvent event = new DefaultTagAlarmEvent();
          DefaultTagEventX eventpay = new DefaultTagEventX();
          DefaultTagEventX eventreturn = new DefaultTagEventX();
          DefaultTagEventX eventread = new DefaultTagEventX();


          public String getName() {
            return "Inject AdvanCoud data";
          }

          public boolean callback() {
            // One random 12-byte EPC per tick, shared by all events of that tick.
            byte[] epc = new byte[12];
            r.nextBytes(epc);
            DefaultTagDataX tag = new DefaultTagDataX();
            try {
              TagDataUtil.createTagDataX(tag, epc, 1, 0, 0, -70, true);
            } catch (TagDataException e1) {
              e1.printStackTrace();
            }
            // Queues a payment, a return and a read event for the same tag; processEvent routes
            // all three to sendAdvanPay.
            if (INJECT_PAY_DATA) {

              eventpay.setTagDataX(tag);
              eventpay.setTimeStamp(System.currentTimeMillis());
              eventpay.setAdvanNetId(AdvanNetUtil.getStatus().getID());
              eventpay.setDeviceId(DeviceUtil.getFirstDeviceID());
              eventpay.setType(DeviceEvent.EventType.TAG_ADPY_PAYMENT);
              addToQueue(eventpay);

              eventreturn.setTagDataX(tag);
              eventreturn.setTimeStamp(System.currentTimeMillis());
              eventreturn.setAdvanNetId(AdvanNetUtil.getStatus().getID());
              eventreturn.setDeviceId(DeviceUtil.getFirstDeviceID());
              eventreturn.setType(DeviceEvent.EventType.TAG_ADPY_RETURN);
              addToQueue(eventreturn);

              eventread.setTagDataX(tag);
              eventread.setTimeStamp(System.currentTimeMillis());
              eventread.setAdvanNetId(AdvanNetUtil.getStatus().getID());
              eventread.setDeviceId(DeviceUtil.getFirstDeviceID());
              eventread.setType(DeviceEvent.EventType.TAG_ADPY_READ);
              addToQueue(eventread);
            }
            if (INJECT_SAFE_DATA) {
              event.setEPC(epc);
              // Antenna port is random from 1 to 4.
              event.setAntennaPort(r.nextInt(4) + 1);
              event.setTimeStamp(System.currentTimeMillis());
              event.setAdvanNetId(AdvanNetUtil.getStatus().getID());
              event.setDeviceId(DeviceUtil.getFirstDeviceID());
              event.setType(DeviceEvent.EventType.TAG_ALARM);
              event.setAlarmType(AlarmEvent.AlarmType.EPC_EAS);
              addToQueue(event);
            }
            return false;
          }
        }, TimeUnit.SECONDS.toSeconds(60), TimeUnit.SECONDS.toSeconds(INJECT_PERIOD_SECS), TimeUnit.SECONDS);
      }
    }
  }


  /**
   * Brings the dispatcher in line with enabled. When enabled, it creates and starts the
   * dispatcher. When disabled, it sets the shutdown flag, interrupts the thread and drops the
   * reference, so a later enable creates a fresh thread. A Java Thread cannot be started twice,
   * hence the new instance and the caught IllegalThreadStateException.
   */
  private void startDispatcher() {
    if (enabled) {
      if (dispatcher == null) {
        dispatcher = this.new EventDispatcher();
      }
      if (!dispatcher.isAlive()) {
        try {
          log.info("Starting dispatcher...");
          dispatcher.start();
        } catch (IllegalThreadStateException e) {
          log.info("Dispatcher seems to be already started: " + e.getMessage());
        }
      }
    }
    else {
      if (dispatcher != null) {
        dispatcher.shutdown();
        dispatcher.interrupt();
        dispatcher = null;
      }
    }
  }

  /**
   * Accepts either a JSON collection whose parsed elements are VirtualZone objects or a single
   * VirtualZone; non-zone elements and other shapes are logged, and zones added before them stay
   * in the set.
   */
  private void parseZones(String json) {
    Object obj = JSONUtil.fromJSON(json);
    if (obj instanceof Collection) {
      Collection col = (Collection) obj;
      for (Object o : col) {
        if (o instanceof VirtualZone) {
          zones.add((VirtualZone) o);
        } else {
          log.error("Wrong definition of the zones: " + json);
        }
      }
    }
    else if (obj instanceof VirtualZone) {
      zones.add((VirtualZone) obj);
    }
    else {
      log.error("Wrong definition of the zones: " + json);
    }
  }

  private String addToBeanShell(String expr) throws EvalError {
    if (expr != null && expr.startsWith(BEANSHELL_PREFIX)) {
      if (beanshell == null) {
        beanshell = new Interpreter();
      }
      return expr.substring(BEANSHELL_PREFIX.length(), expr.length());
    }
    else {
      return null;
    }
  }


  /**
   * Schedules the connection check before registering for framework alarms; a registration failure
   * is printed and does not stop the service.
   */
  @Override
  public void start() {
    super.start();
    reconnectADCL();
    try {
      AdvanNetManager.getGlobal().getAlarmManagement().registerListener(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * flushQueue runs first, so the dispatcher is woken and given two seconds to drain before its
   * shutdown flag is set; the interrupt then breaks its sleep or wait so the thread exits.
   */
  @Override
  public void stop() {
    flushQueue();

    if (dispatcher != null) {
      // send interruption signal
      dispatcher.shutdown = true;
      dispatcher.interrupt();
    }
    // Clearing the field lets a later reconnectADCL schedule a new check.
    if (checkTask != null) {
      checkTask.cancel(true);
      checkTask = null;
    }
    try {
      AdvanNetManager.getGlobal().getAlarmManagement().removeListener(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.stop();
  }

  /**
   * Producer side: converts each incoming event into messages, drops blocked ones and queues the
   * event each message holds. Nothing is queued while disabled, during injection, or while
   * SCloudService is missing or disabled; that warning appears at most once an hour.
   */
  @SuppressWarnings("unchecked")
  public void notify(EventBase event) {
    if (!enabled || usingInjection) {
      return;
    }
    if (!(event instanceof AdvanNetEvent)) {
      log.warn("Unsupported event type: " + event);
      return;
    }

    // The lookup result is kept once found and retried on every call until then.
    if (scloudService == null) {
      scloudService = (SCloudService) ServiceManager.getGlobal().getService("SCloudService");
    }

    if (scloudService == null || scloudService.isDisabled()) {
        if (LogUtil.shouldLogWithTimeFrequency("SCLOUD_DISABLED", 3600000)) {
        log.warn("SCloudService is disabled... Events are not processed.");
      }
      return;
    }

    AdvanNetEvent de = (AdvanNetEvent) event;

    // eventTypes decides whether the event is sent at all; each resulting message is then checked
    // against blockedMessageTypes.
    if (AdvanNetEventUtil.isSendable(eventTypes, de)) {
      try {
        List<Message> l = new ArrayList<Message>();
        //convert adv event to internal msg format
        AdvanNetEventUtil.loadMessages(de, l);
        for (Message m : l) {
          EventMessage em = (EventMessage) m;
          AdvanNetEvent internalEvent = em.getEvent();
          if (isBlocked(m)) {
            continue;
          }
          // Ids are stamped on the message, while the event queued below is the one that message
          // holds.
          if (m instanceof AdvanNetMessage) {
            ((AdvanNetMessage) m).setAdvanNetId(AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
          }
          if (m instanceof DeviceMessage && de instanceof DeviceEvent) {
            ((DeviceMessage) m).setDeviceId(((DeviceEvent) de).getDeviceId());
          }
          // Queueing returns at once; posting happens later on the dispatcher thread.
          addToQueue(internalEvent);
        }
      } catch (MessageException e) {
        log.error("Error sending event to", e);
      }
    }
  }

  private void addToQueue(AdvanNetEvent event) {
    // When the queue is full, the new event is dropped; only the dispatcher removes events.
    if (!queue.offer(event)) {
      // A drop is logged every time in debug mode, otherwise at most once every 10 minutes.
      if (debug || LogUtil.shouldLogWithTimeFrequency("READ_QUEUE_FULL", 600000)) {
        log.info("Queue is full[" + queue.size() + "]. Discarding newest element.");
      }
    }
    // wake up the dispatcher
    synchronized (queue) {
      // notify needs the queue's monitor; it runs even when the offer failed. A wake-up sent
      // before the dispatcher starts waiting only delays it, because it rechecks isEmpty after at
      // most 30 seconds.
      queue.notify();
    }
  }


  /**
   * Routes one dequeued event to its send method, testing the three payment types by type value
   * before any instanceof branch. Each branch is gated by its send flag, and an event matching no
   * branch is dropped. Exceptions propagate to the dispatcher, which retries the event unless the
   * failure message marks it as not postable.
   */
  private void processEvent(AdvanNetEvent event) throws EvalError, IOException {
    if (!enabled) {
      return;
    }
    if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(event.getType())) {
      if (sendAdvanPay) sendAdvanPay((TagEventX) event);
    }
    else if (DeviceEvent.EventType.TAG_ADPY_RETURN.equals(event.getType())) {
      if (sendAdvanPay) sendAdvanPay((TagEventX) event);
    }
    else if (DeviceEvent.EventType.TAG_ADPY_READ.equals(event.getType())) {
      if (sendAdvanPay) sendAdvanPay((TagEventX) event);
    }
    else if (sendHysData && event instanceof HysteresisEvent) {
      HysteresisEvent he = (HysteresisEvent) event;
      sendHysteresis(he);
    }
    else if (event instanceof TagWriteEvent) {
      TagWriteEvent twe = (TagWriteEvent) event;
      sendTagWrite(twe);
    }
    else if (event instanceof SensorEvent) {
      SensorEvent se = (SensorEvent) event;
      if (sendSensorMeasure) sendSensor(se);
    }
    else if (event instanceof TagAlarmEvent) {
      TagAlarmEvent tae = (TagAlarmEvent) event;
      // Tag-set changes are sent as inventory posts under sendTagMissings; every other alarm type
      // goes through sendAlarm under sendAlarmEvent.
      if (AlarmEvent.AlarmType.TAG_SET_CHANGED == tae.getAlarmType()) {
        if (sendTagMissings) sendInventory(tae);
      }
      else {
        if (sendAlarmEvent) sendAlarm(tae);
      }
    }
    else if (event instanceof DisabledTagsChangedEvent) {
      DisabledTagsChangedEvent dtae = (DisabledTagsChangedEvent) event;
      if (sendAlarmEvent) sendDisabledTagsChange(dtae);
    }
    else if (event instanceof USBSentEvent) {
      USBSentEvent usbEvent = (USBSentEvent) event;
      if (sendUSBSentEvents) sendUSBSent(usbEvent);
    }
  }


  /**
   * Periods are written in seconds, the inverse of the multiplication in fromXMap; zones are
   * written as JSON only when some exist. debug and verbose are not written, although fromXMap
   * reads them if present.
   */
  @Override
  public Map toXMap() {
    Map m = super.toXMap();
    XMLMarshallableUtil.setString(m, "host", host);
    XMLMarshallableUtil.setString(m, "token", token);
    XMLMarshallableUtil.setString(m, "toid", toid);
    XMLMarshallableUtil.setString(m, "fromid", fromid);
    XMLMarshallableUtil.setString(m, "opid", opid);
    XMLMarshallableUtil.setString(m, "cronResolution", cronResolution);
    XMLMarshallableUtil.setInt(m, "sendInactivityPeriod", (int) (sendInactivityPeriod / 1000L));
    XMLMarshallableUtil.setInt(m, "sendMaxPeriod", (int) (sendMaxPeriod / 1000L));
    XMLMarshallableUtil.setInt(m, "maxRepeatPeriod", maxRepeatPeriodSeconds);
    XMLMarshallableUtil.setBoolean(m, "postAsLog", postAsLog);
    XMLMarshallableUtil.setString(m, "logType", logType);
    XMLMarshallableUtil.setBoolean(m, "sendAlarmEvent", sendAlarmEvent);
    XMLMarshallableUtil.setBoolean(m, "sendSensorMeasure", sendSensorMeasure);
    XMLMarshallableUtil.setBoolean(m, "sendInventories", sendInventories);
    XMLMarshallableUtil.setBoolean(m, "sendTagMissings", sendTagMissings);
    XMLMarshallableUtil.setBoolean(m, "sendAdvanPay", sendAdvanPay);
    XMLMarshallableUtil.setBoolean(m, "sendUSBSentEvents", sendUSBSentEvents);
    XMLMarshallableUtil.setString(m, "alarmLogType", alarmLogType);
    XMLMarshallableUtil.setString(m, "alarmignoredLogType", alarmignoredLogType);
    if (zones != null && zones.size() > 0) {
      XMLMarshallableUtil.setString(m, "zones", JSONUtil.toJSON(zones));
    }
    XMLMarshallableUtil.setString(m, "template", template);
    XMLMarshallableUtil.setString(m, "options", options);
    XMLMarshallableUtil.setString(m, "deviceId", deviceId);
    XMLMarshallableUtil.setString(m, "exportSettingsDir", exportSettingsDir);
    XMLMarshallableUtil.setString(m, "encoding", encoding);
    XMLMarshallableUtil.setBoolean(m, "sendRaw", sendRaw);
    return m;
  }

  /**
   * Replaces settings from a stored map and then re-applies the enabled state. Missing booleans
   * default to false here, so sendAlarmEvent and sendAdvanPay, which default to true in onInit,
   * turn off when the map lacks them. postAsLog defaults to true, and debug and verbose keep their
   * current values when absent.
   */
  @Override
  public void fromXMap(Map m) throws InvalidFormatException {
    super.fromXMap(m);
    host = XMLMarshallableUtil.getString(m, "host");
    token = XMLMarshallableUtil.getString(m, "token");
    toid = XMLMarshallableUtil.getString(m, "toid");
    fromid = XMLMarshallableUtil.getString(m, "fromid");
    // Recomputes both script bodies so a changed fromid or toid takes effect in addContextInfo.
    try {
      toidExpr = addToBeanShell(toid);
      fromidExpr = addToBeanShell(fromid);
    } catch (EvalError e) {
      log.error("BeanShell expression error", e);
    }
    opid = XMLMarshallableUtil.getString(m, "opid");
    // Log types keep their previous value when the stored one is empty.
    String tmp = XMLMarshallableUtil.getString(m, "alarmLogType");
    if (!ObjectHelper.isVoid(tmp)) {
      alarmLogType = tmp;
    }
    tmp = XMLMarshallableUtil.getString(m, "alarmignoredLogType");
    if (!ObjectHelper.isVoid(tmp)) {
      alarmignoredLogType = tmp;
    }

    // Stored as seconds, so 240 becomes 240000 ms.
    sendInactivityPeriod = XMLMarshallableUtil.getInt(m, "sendInactivityPeriod") * 1000L;
    sendMaxPeriod = XMLMarshallableUtil.getInt(m, "sendMaxPeriod") * 1000L;
    if (m.containsKey("postAsLog")) {
      postAsLog = XMLMarshallableUtil.getBoolean(m, "postAsLog", true);
    }
    else {
      postAsLog = true;
    }
    logType = XMLMarshallableUtil.getString(m, "logType", "");
    maxRepeatPeriodSeconds = XMLMarshallableUtil.getInt(m, "maxRepeatPeriod");
    sendAlarmEvent = XMLMarshallableUtil.getBoolean(m, "sendAlarmEvent", false);
    sendSensorMeasure = XMLMarshallableUtil.getBoolean(m, "sendSensorMeasure", false);
    sendInventories = XMLMarshallableUtil.getBoolean(m, "sendInventories", false);
    sendTagMissings = XMLMarshallableUtil.getBoolean(m, "sendTagMissings", false);
    sendAdvanPay = XMLMarshallableUtil.getBoolean(m, "sendAdvanPay", false);
    sendUSBSentEvents = XMLMarshallableUtil.getBoolean(m, "sendUSBSentEvents", false);
    // parseZones adds to the existing set, so it is cleared first and only the loaded zones remain.
    zones.clear();
    tmp = XMLMarshallableUtil.getString(m, "zones");
    if (!ObjectHelper.isVoid(tmp)) {
      parseZones(tmp);
    }

    template = XMLMarshallableUtil.getString(m, "template");
    options = XMLMarshallableUtil.getString(m, "options");
    deviceId = XMLMarshallableUtil.getString(m, "deviceId");
    if (m.containsKey("exportSettingsDir")) {
      exportSettingsDir = XMLMarshallableUtil.getString(m, "exportSettingsDir");
    }
    if (m.containsKey("sendRaw")) {
      sendRaw = XMLMarshallableUtil.getBoolean(m, "sendRaw");
    }
    else {
      sendRaw = false;
    }

    encoding = XMLMarshallableUtil.getString(m, "encoding");

    if (m.containsKey("debug")) {
      debug = XMLMarshallableUtil.getBoolean(m, "debug", false);
    }
    if (m.containsKey("verbose")) {
      verbose = XMLMarshallableUtil.getBoolean(m, "verbose", false);
    }

    // Schedules or cancels the connection check and starts or stops the dispatcher according to
    // the loaded enabled flag.
    reconnectADCL();

    startDispatcher();

  }

  /**
   * Posts one EPC for a tag-set change, keyed on device, EPC and antenna, for example
   * "INVr1.3000AB.2". The suppression key is stored only while connected, so repeats during an
   * outage are each posted. Ids are resolved for the event's port, and opid falls back to "read".
   */
  private void sendInventory(TagAlarmEvent tae) throws IOException, EvalError {
    String devid = tae.getDeviceId();
    String epc = tae.getEPC();
    int port = tae.getAntennaPort();
    if (verbose) {
      log.info("received TAG_MISSING[" + epc + "]: " + host);
    }
    String key =  "INV" + devid + "." + epc + "." + port;
    if (busEpcCache.get(key) != null) {
      if (verbose) {
        log.info("Discarding epc (tag_missing) by maxRepeatPeriod: " + tae.getEPC());
      }
      return;
    }
    if (adclConnected) {
      busEpcCache.put(key, epc, maxRepeatPeriodSeconds * 1000L);
    }

    if (verbose) {
      log.info("sending EPC[" + epc + "]: " + host);
    }
    postEPCToBus(host, token, addContextInfo(fromid, fromidExpr, "fromid", port), addContextInfo(toid, toidExpr, "toid", port), opid != null ? opid : "read", tae.getEPC());
  }

  private void sendTagWrite(TagWriteEvent event) {
  }

  /**
   * When enabled and no task exists, schedules one fixed-delay task that calls connect with host
   * and token and refreshes adclConnected. If the task already exists, nothing more happens, so
   * calls from the post paths only schedule it when it is missing. When disabled, the task is
   * cancelled and cleared. A missing scheduler is logged and changes nothing.
   */
  private void reconnectADCL() {
    if (enabled) {

      SchedulerService scheduler = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
      if (scheduler == null) {
        log.error("SchedulerService is not started. AdvanCloud may not work properly.");
        return;
      }
      if (checkTask == null) {
        checkTask = scheduler.scheduleTaskWithFixedDelay(new SchedulerServiceCallback() {
          public String getName() {
            return this.getClass().getName();
          }

          // Any Throwable from the connection attempt is logged and turned into a false return
          // rather than escaping into the scheduler.
          public boolean callback() {
            try {
              if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CHECK", 1000 * 60 * 10)) {
                log.info("Checking ADCL...");
              }
              // Recorded before connecting, so the reconnect throttle in the post paths counts
              // from the start of the attempt.
              lastAdclConnectionCheck = System.currentTimeMillis();
              AdvanCloudManager.getGlobal().getSCloudInstance().connect(host, token);
              adclConnected = AdvanCloudManager.getGlobal().getSCloudInstance().isConnected();
              if (!adclConnected) {
                log.warn("AdvanCloud not connected.");
              }
            } catch (Throwable e) {
              log.error("AdvanCloud Bus cannot be started: " + e.getMessage(), e);
              return false;
            }
            return true;
          }
        }, adclInitialDelay, adclCheckDelay, TimeUnit.MILLISECONDS);
      }
    }
    else {
      //we disable the connection check
      log.info("Service not enabled.");
      if (checkTask != null) {
        checkTask.cancel(true);
        checkTask = null;
      }
    }
  }

  /**
   * Posts the value rounded to two decimals with opid "sensor"; both ids are resolved for antenna
   * port 1.
   */
  @SuppressWarnings("unchecked")
  private void sendSensor(SensorEvent se) throws IOException, EvalError {
    postToBus(host, token, addContextInfo(fromid, fromidExpr, "fromid", 1), addContextInfo(toid, toidExpr, "toid", 1), "sensor", Double.toString(MathUtil.roundTwoDecimals(se.getValue())));
  }

  /**
   * Drops an alarm for the same device, EPC and antenna already seen, for example key
   * "ALARM.r1.3000AB.2". Otherwise it stores the key with a lifetime of
   * maxRepeatPeriodSeconds*1000 ms (60000 by default) and posts. Unlike sendInventory, the key is
   * stored whether or not a connection exists.
   */
  private void sendAlarm(TagAlarmEvent tae) throws IOException, EvalError {
    String epcs = tae.getEPC();
    int antenna = tae.getAntennaPort();

    String devid = tae.getDeviceId();
    String key ="ALARM." +   devid+ "." + epcs + "." + antenna;
    if (busEpcCache.get(key) != null) {
      if (verbose) {
        log.info("Discarding alarm epc by maxRepeatPeriod: " + epcs + " antenna: " + antenna);
      }
      return;
    }

    if (verbose) {
      log.info("Discarding alarm epc: " + epcs + " antenna: " + antenna + ". We are not yet connected to AdvanCloud.");
    }
    busEpcCache.put(key, "", maxRepeatPeriodSeconds * 1000L);
    postAlarmToBus(tae);
  }

  /**
   * The key holds only the device id, so a second change from the same device within the repeat
   * period is dropped, whatever tags it lists.
   */
  private void sendDisabledTagsChange(DisabledTagsChangedEvent dtae) throws EvalError, IOException {
    String devid = dtae.getDeviceId();
    String key ="ALARM_DISABLED." + devid;
    if (log.isDebugEnabled()) log.info("key: " + key);
    if (busEpcCache.get(key) != null) {
      if (verbose) {
        log.info("Discarding disabled alarm epc by maxRepeatPeriod.");
      }
      return;
    }
    busEpcCache.put(key, key, maxRepeatPeriodSeconds * 1000L);
    Set<DisabledTag> tags = dtae.getDisabledTags();
    postIgnoredAlarmToBus(dtae.getDeviceId(), tags);
  }

  private void sendUSBSent(USBSentEvent event) throws EvalError, IOException {
    event.getDeviceId();
    postUSBSentToBus(event.getDeviceId(), event.getEPC());
  }

  /**
   * Builds the payload by event type: a payment carries the new EPC, a return the old EPC, and a
   * read only the tag data and device. Any other type is logged and nothing is posted.
   */
  private void sendAdvanPay(TagEventX event) throws EvalError, IOException {
    AdvanPayData data = null;
    if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.equals(event.getType())) {
      data = new ADPYPurchase(event.getTagData(), event.getNewEpc(), event.getDeviceId());
    }
    else if (DeviceEvent.EventType.TAG_ADPY_RETURN.equals(event.getType())) {
      data = new ADPYReturn(event.getTagData(), event.getOldEpc(), event.getDeviceId());
    }
    else if (DeviceEvent.EventType.TAG_ADPY_READ.equals(event.getType())) {
      data = new ADPYRead(event.getTagData(),  event.getDeviceId());
    }
    else {
      log.error("Unknown event type: " + event.getType());
      return;
    }
    postAdvanPayToBus(data);
  }


  /**
   * Resolves a fromid or toid for one antenna port. With a script, the shared interpreter runs
   * "ANTENNA_PORT=<port>;" followed by the script, and the result is read from the variable named
   * by shellTarget, so the script must assign fromid or toid. A null port is passed to the script
   * as 0.
   */
  private String addContextInfo(String id, String shellExpr, String shellTarget, Integer antennaPort) throws EvalError {

    // A null port means a zone-wide id: ${ANTENNA_PORT} is removed, then trailing '.'
    // characters are trimmed.
    if (antennaPort == null) {
      // For a zone, "gate.${ANTENNA_PORT}" becomes "gate." and then "gate".
      id = StringUtil.replaceString(id, "${ANTENNA_PORT}", "");
      id = StringUtil.rtrim(id, '.');
    }
    if (shellExpr != null) {
      antennaPort = antennaPort == null ? 0 : antennaPort;
      beanshell.eval("ANTENNA_PORT=" + antennaPort + ";" + shellExpr);
      return (String) beanshell.get(shellTarget);
    }
    else {

      // Without a script, the id is a template, and ANTENNA_PORT is bound to the port's text, such
      // as "2" for port 2.
      Map props = new HashMap();
      props.put("ANTENNA_PORT", "" + antennaPort);
      return StringUtil.replaceProperties(id, props);
    }
  }

  /**
   * In range, posts "presence" with the hysteresis high level as content; any other state posts
   * "no-presence" with empty content. Both ids are resolved for antenna port 1.
   */
  private void sendHysteresis(HysteresisEvent event) throws IOException, EvalError {
    String distance = "";
    String presence = "presence";
    if (debug) {
      log.info("sending presence status: " + presence);
    }
    Hysteresis.State st = event.getState();
    if (Hysteresis.State.IN_RANGE.equals(st)) {
      distance = Double.toString(event.getHysteresis().getHighLevel());
    } else {
      presence = "no-presence";
    }
    postToBus(host, token, addContextInfo(fromid, fromidExpr, "fromid", 1), addContextInfo(toid, toidExpr, "toid", 1), presence, distance);
  }


  /**
   * Synchronous messages are not supported; every call throws.
   */
  public Message processMessageSynchronous(Message message) {
    throw new RuntimeException("INVALID_OPERATION");
  }

  @Override
  public void processMessage(Message message) {
  }

  protected URL getURLWithContent(URL base, String content) throws MalformedURLException {
    String file = base.getFile();
    if (!file.endsWith("&")) {
      file += "&";
    }
    return new URL(base.getProtocol(), base.getHost(), base.getPort(), file + "content=" + content);
  }


  /**
   * Checks the message type first, then, for event messages, the event's type name, so either kind
   * of name in blockedMessages blocks the message.
   */
  private boolean isBlocked(Message m) {
    String type = m.getType();
    if (blockedMessageTypes.contains(type)) {
      return true; //blocked
    }
    if (m instanceof EventMessage) {
      type = ((EventMessage) m).getEvent().getType().toString();
    }
    return blockedMessageTypes.contains(type);
  }

  private boolean isSendable(AdvanNetEvent de) {
    Collection<String> col = eventTypes.get(de.getType().getClass());
    if (col != null) {
      if (col.size() == 0) {
        return true;
      } else {
        return col.contains(de.getType().toString());
      }
    } else {
      return false;
    }
  }

  /**
   * With postAsLog, the single EPC is wrapped in a one-item list and sent as log JSON stamped with
   * the current time and the configured encoding; otherwise the raw EPC string is the content.
   */
  private void postEPCToBus(String host, String token, String fromid, String toid, String opid, String epc) {

    if (postAsLog) {
      List<String> epcs = new ArrayList<String>();
      epcs.add(epc);
      postToBus(host, token, fromid, toid, opid, AdvanCloudUtil.prepareJSONForLog(new Date().getTime(), epcs, opid, encoding, true));
    }
    else {
      postToBus(host, token, fromid, toid, opid, epc);
    }
  }


  /**
   * Posts a message to the bus
   */
  private void postToBus(String host, String token, String fromid, String toid, String opid, String content) {
    // Dry run logs and returns before any connection check or post. Otherwise a disconnected state
    // asks for a reconnect at most once per adclReconnectionPeriod ms, and the post is attempted
    // regardless. The token is masked in both log lines, which appear at most every 2 minutes
    // unless verbose or injection is on.
    long ts = System.currentTimeMillis();
    boolean shouldLog = LogUtil.shouldLogWithTimeFrequency("ADFT_service_detail", 1000 * 60 * 2);

    if (dryRun) {
      if (shouldLog || verbose || usingInjection) {
        log.info("Posting(dry) to BusClient: host[" + host + "] token[***] fromid[" + fromid + "] toid[" + toid + "] opid[" + opid + "] content: " + content);
      }
      return;
    }

    if (!adclConnected) {
      if (System.currentTimeMillis() - lastAdclConnectionCheck > adclReconnectionPeriod) {
        reconnectADCL();
      }
    }

    AdvanCloudManager.getGlobal().getSCloudInstance().postMessage(fromid, toid, opid, content);
    if (shouldLog || verbose || usingInjection) {
      log.info("Posted to BusClient ts[" + (System.currentTimeMillis() - ts) + " ms]: host[" + host + "] token[***] fromid[" + fromid + "] toid[" + toid + "] opid[" + opid + "] content: " + content);
    }
  }

  /**
   * Wakes the dispatcher so it can drain pending events, waits 2 seconds, then stops the cloud
   * instance; stop sets the dispatcher's flag only after this returns.
   */
  private void flushQueue() {
    synchronized (queue) {
      queue.notifyAll();
    }
    //wait 2 seconds before stopping
    try {
      Thread.sleep(1000 * 2);
      AdvanCloudManager.getGlobal().getSCloudInstance().stop();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void shutdown() {

  }

  private void postIgnoredAlarmToBus(String deviceId, Set<DisabledTag> tags) throws EvalError, IOException {
  }

  /**
   * With zones, makes one log post per zone, using the zone id as sender, the toid resolved
   * without a port, and alarmignoredLogType as opid. Without zones, makes one post per antenna of
   * the device, with fromid passed unresolved, the toid resolved for that antenna's reader port,
   * and opid "log".
   */
  private void postUSBSentToBus(String deviceId, String epc) throws EvalError {
    // When neither connected nor in dry run, warns at most every 2 minutes and requests a
    // reconnect if 5 seconds have passed since the last attempt; the posts below still run.
    if (!adclConnected && !dryRun) {
      if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CON_ERROR", 1000 * 60 * 2)) {
        log.warn("Connection error with AdvanCloud server: " + host);
      }
      if (System.currentTimeMillis() - lastAdclConnectionCheck > adclReconnectionPeriod) {
        reconnectADCL();
      }
    }
    if (zones.size() > 0) {
        for (VirtualZone sd : zones) {
          List<String> epcs = Arrays.asList(epc);
          String json = AdvanCloudUtil.prepareJSONForLog(System.currentTimeMillis(), epcs, deviceId, null, true);
          postToBus(host, token, sd.getId(), addContextInfo(toid, toidExpr, "toid", null), alarmignoredLogType, json);
        }
      }
    else {
      Device d = DeviceUtil.getDeviceByID(deviceId);
      for(Antenna a : d.getAntennas()) {
        List<String> epcs = Arrays.asList(epc);
        String json = AdvanCloudUtil.prepareJSONForLog(System.currentTimeMillis(), epcs, logType, null, true);
        postToBus(host, token, fromid, addContextInfo(toid, toidExpr, "toid", a.getReaderPort()), "log", json);
      }

    }
  }

  /**
   * Zone posts build the payload with port 0 and use alarmignoredLogType as opid. Per-antenna
   * posts resolve fromid and toid for each reader port and skip antennas for which
   * prepareJSONForAdvanPay returns null.
   */
  private void postAdvanPayToBus(AdvanPayData data) throws EvalError, IOException {
    // Same connection handling as in postUSBSentToBus.
    if (!adclConnected && !dryRun) {
      if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CON_ERROR", 1000 * 60 * 2)) {
        log.warn("Connection error with AdvanCloud server: " + host);
      }
      if (System.currentTimeMillis() - lastAdclConnectionCheck > adclReconnectionPeriod) {
        reconnectADCL();
      }
    }
    if (zones.size() > 0) {

        for (VirtualZone sd : zones) {
          String json = AdvanCloudUtil.prepareJSONForAdvanPay(data, 0);
          postToBus(host, token, sd.getId(), addContextInfo(toid, toidExpr, "toid", null), alarmignoredLogType, json);
        }
    }
    else {
      Device d = DeviceUtil.getDeviceByID(data.getDeviceId());
      for(Antenna a : d.getAntennas()) {
        String json = AdvanCloudUtil.prepareJSONForAdvanPay(data, a.getReaderPort());
        String fid = addContextInfo(fromid, fromidExpr, "fromid", a.getReaderPort());
        if (json == null) {
          continue;
        }
        postToBus(host, token, fid, addContextInfo(toid, toidExpr, "toid", a.getReaderPort()), "log", json);
      }
    }

  }

  /**
   * An alarm inside one or more configured zones is posted once per zone, with the zone id as
   * sender and in the payload; otherwise one post uses ids resolved for the alarm's own port.
   * Exceptions are logged here, so a failing alarm post never reaches the dispatcher's retry.
   */
  private void postAlarmToBus(TagAlarmEvent alarm) throws EvalError, IOException {
    if (!adclConnected && !dryRun) {
      if (LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "CON_ERROR", 1000 * 60 * 2)) {
        log.warn("Connection error with AdvanCloud server: " + host);
      }
      if (System.currentTimeMillis() - lastAdclConnectionCheck > adclReconnectionPeriod) {
        reconnectADCL();
      }
    }
    try {
      Collection<VirtualZone> alarmZones = getZones(alarm);
      if (alarmZones != null && alarmZones.size() > 0) {

          for (VirtualZone z : alarmZones) {
            String json = AdvanCloudUtil.prepareJSONForTagAlarm(alarm, z.getId(), alarmLogType, encoding);
            postToBus(host, token, z.getId(), addContextInfo(toid, toidExpr, "toid", null), alarmLogType, json);
          }
      }
      else {
        int antennPort = alarm.getAntennaPort();
        String fid = fromid;
        String tid = toid;
        fid = addContextInfo(fromid, fromidExpr, "fromid", antennPort);
        tid = addContextInfo(toid, toidExpr, "toid", antennPort);
        String json = AdvanCloudUtil.prepareJSONForTagAlarm(alarm, fid, alarmLogType, encoding);
        postToBus(host, token, fid, tid, "log", json);
      }
    } catch (Exception e) {
      log.error("", e);
    }
  }

  /**
   * A zone without a device id matches the alarm's antenna port on any device; a zone with one
   * matches only that device and port. Returns an empty list when no zone matches.
   */
  private Collection<VirtualZone> getZones(TagAlarmEvent alarm) {
    List<VirtualZone> alarmZones = new ArrayList<VirtualZone>();
    for (VirtualZone zone : zones) {
      if (ObjectHelper.isVoid(zone.getDeviceId())) {
        if (zone.containsAntenna(alarm.getAntennaPort(), 0, 0)) {
          alarmZones.add(zone);
        }
      } else {
        if (zone.containsAntenna(alarm.getDeviceId(), alarm.getAntennaPort(), 0, 0)) {
          alarmZones.add(zone);
        }
      }
    }
    return alarmZones;
  }

  /**
   * Applies the flag to the dispatcher at once; the connection check is left as it is.
   */
  public void setEnabled(boolean b) {
    enabled = b;
    startDispatcher();
  }

  public void setPostAsLog(boolean b) {
    postAsLog = b;
  }

  /**
   * sendPayData sets sendAdvanPay and sendSafeData sets sendAlarmEvent, the flags that
   * processEvent checks.
   */
  public void sendPayData(boolean b) {
    sendAdvanPay = b;
  }

  public void sendSafeData(boolean b) {
    sendAlarmEvent = b;
  }

  public void sendErrors(boolean sendErrors) {
    this.sendErrors = sendErrors;
  }

  /**
   * Expands system properties in exportSettingsDir, such as the default "${user.home}", and splits
   * the result on commas. For each directory, writes token, host, template, options and deviceid
   * files into an ".advancloud" folder; null values are written as empty files.
   */
  public void export() throws IOException {
    String dirs = StringUtil.replaceSystemProperties(exportSettingsDir);
    List<String> l = StringUtil.toList(dirs, ",");
    for (String dir : l) {
      log.info("Exporting settings to[" + exportSettingsDir + "]: " + dir);
      File baseDir = new File(dir, ".advancloud");
      FileUtil.makeSureDirectoryExists(baseDir);
      FileUtil.stringToFile(new File(baseDir, "token"), token == null ? "" : token);
      FileUtil.stringToFile(new File(baseDir, "host"), host == null ? "" : host);
      FileUtil.stringToFile(new File(baseDir, "template"), template == null ? "" : template);
      FileUtil.stringToFile(new File(baseDir, "options"), options == null ? "" : options);
      FileUtil.stringToFile(new File(baseDir, "deviceid"), deviceId == null ? "" : deviceId);
    }
  }

  public enum ConnectState {
    NOT_CONFIGURED, NOT_CONNECTED, CONNECTED, ERROR;
  }

  /**
   * Reports NOT_CONFIGURED when disabled, otherwise the flag last set by the scheduled check.
   */
  public final ConnectState isConnected() {
    if (!enabled) {
      return ConnectState.NOT_CONFIGURED;
    }
    return adclConnected ? ConnectState.CONNECTED : ConnectState.NOT_CONNECTED;
  }

  /**
   * Sole consumer of the queue: each pass sleeps for resolution ms, waits until the queue has
   * data, then processes events head first.
   */
  private class EventDispatcher extends Thread {
    /**
     * Set by shutdown or directly by stop; volatile so the loop sees the change made on another
     * thread.
     */
    private volatile boolean shutdown = false;

    public EventDispatcher() {
      super("App.ADCLBus.Dispatcher");
    }

    public void shutdown() {
      this.shutdown = true;
    }

    @Override
    public void run() {
      AdvanNetEvent event = null;
      while (!shutdown) {
        try {
          if (debug) log.info("EventDispatcher() Waiting for: " + resolution);
          try {
            Thread.sleep(resolution); //global resolution for now
          } catch (InterruptedException e) {
            return;
          }
          // Reset after each sleep, so an error pause of RESOLUTION_IN_ERROR applies to one pass
          // only.
          resolution = 100;

          //wait for queue to get data
          while (!shutdown &&  queue.isEmpty()) {
              synchronized (queue) {
                queue.wait(1000 * 30);
              }
          }
          if (shutdown) {
            return;
          }
          // Peek, then poll: an event is removed only after processEvent returns, so a failing
          // event stays at the head and is tried again on the next pass, after the error pause.
          while ((event = queue.peek()) != null) {
            try {
                processEvent(event);
                queue.poll(); //remove event
            } catch (Exception e) {
              String msg = e.getMessage();
              // Only this exact message text removes the failing event; the exception is rethrown
              // either way, so the pass ends and the error pause applies.
              if ("COULDNOTPOSTNOTOK".equals(msg)) {
                // the event could not be posted: drop it from the queue
                queue.poll();
              }
              throw e;

            }
          }
        } catch (InterruptedException e) {
          // An interrupt from stop or startDispatcher ends the thread.
          return;
        } catch (OutOfMemoryError e) {
          log.error(e.getMessage(), e);
          // Running out of memory ends the whole process with exit code 45.
          System.exit(45);

        } catch(Throwable t) {

          // The next pass waits RESOLUTION_IN_ERROR ms (30000 by default) before retrying.
          resolution = RESOLUTION_IN_ERROR;

          String msg = "Error in " + getClass().getName() + ". Message: " + t.getMessage();
          log.error(msg);

          // The short message is logged every time, the stack trace at most once per 30 minutes.
          if (LogUtil.shouldLogWithTimeFrequency(URL_KEY, 30 * 60 * 1000)) {
            log.error(msg, t);
          }

        }
      }
    }
  }

  /**
   * Forwards a framework alarm to the cloud instance, with the messages joined by commas and the
   * level mapped by toSCloudLevel; failures are only printed.
   */
  @Override
  public void onAlarm(AlarmManagement.AlarmCode alarm, AlarmManagement.AlarmLevel level, List<String> messages) {
    if (enabled) {

      try {
        AdvanCloudManager.getGlobal().getSCloudInstance().error(alarm.toString(), StringUtil.fromList(messages, ","), toSCloudLevel(level));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reports the cancelled code with no text and level NONE.
   */
  @Override
  public void onAlarmCancel(AlarmManagement.AlarmCode alarm) {
    if (enabled) {

      try {
        AdvanCloudManager.getGlobal().getSCloudInstance().error(alarm.toString(), null, SCloudInstance.Level.NONE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * ALARM and FATAL map to ERROR; every other level, including null, maps to WARNING.
   */
  private SCloudInstance.Level toSCloudLevel(AlarmManagement.AlarmLevel level) {
    if (AlarmManagement.AlarmLevel.ALARM == level || AlarmManagement.AlarmLevel.FATAL == level) {
      return SCloudInstance.Level.ERROR;
    }
    return SCloudInstance.Level.WARNING;
  }
}
