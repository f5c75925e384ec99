/*
 * Forwards device events and inventory messages from the reader runtime to a cloud message bus.
 * Each item is either posted as it arrives or held in an in-memory queue for a later batch. notify
 * and processMessage route each event by type to a send method. Those methods suppress repeats
 * through busEpcCache, then post through postToBus when the bus is connected, or wrap the item in
 * a QueueHolder. A scheduler task started by reconnectADCL keeps adclConnected current, and the
 * cron callback drains the queue through sendToBus after an inactivity or maximum period. Sender
 * and receiver ids come from fromid and toid, expanded per antenna port by placeholder or
 * BeanShell script, or from virtual zone ids.
 */
package com.welmevio.product.adcl;

import bsh.EvalError;
import bsh.Interpreter;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.product.adcl.model.ADCLUSBSentEvent;
import com.welmevio.product.adcl.model.ADPYPurchase;
import com.welmevio.product.adcl.model.ADPYRead;
import com.welmevio.product.adcl.model.ADPYReturn;
import com.welmevio.product.adcl.model.AdvanPayData;
import com.welmevio.spec.advancloud.ADCLSettingsExporter;
import com.welmevio.spec.advancloud.AdvanCloudManager;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceError;
import com.welmevio.spec.event.DeviceErrorEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DisabledTag;
import com.welmevio.spec.event.DisabledTagsChangedEvent;
import com.welmevio.spec.event.HysteresisEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.event.TagWriteEvent;
import com.welmevio.spec.event.USBSentEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.ByeTagMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.zone.VirtualZone;
import com.welmevio.util.AdvanCloudUtil;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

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
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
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
import net.ihg.util.ListUtil;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

@SuppressWarnings({ "unchecked", "deprecation" })
public class ADCLBusService extends AbstractService implements 
	ADCLSettingsExporter,
	EventListener,
	MessageService,
	XMLMarshallable,
	CronCallback {
	
	// Read once at class load from the global configuration. When true, sendInventory posts each
	// EPC as a JSON object carrying the antenna port instead of the bare EPC; for example, EPC "X"
	// on port 2 becomes {"value":"X","data":{"antenna":2}}.
	private static final boolean USE_ANTENNA =
        ConfigurationHelper.getGlobal().getBooleanX("useAntenna", "com.welmevio.adcl.UseAntenna",
            false);
	
	//Ping is turned off by default.
    private boolean enablePing =
		ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.adcl.EnablePing",
	    		"com.welmevio.adcl.EnablePing", false);
	
    // Fixed delay, in seconds, between ping posts; configurePing passes it to the scheduler
    // alongside a fixed 300 in the same unit. It is only used when enablePing is true.
    private int pingPeriodSecs =
		ConfigurationHelper.getGlobal().getIntX("com.welmevio.adcl.PingPeriodSecs",
	    		"com.welmevio.adcl.PingPeriodSecs", 60);
	
    private static final ClassLog log = ClassLog.getClassLog("[ADVANCLOUD]");
    // An id starting with this marker is a BeanShell script rather than a literal id;
    // addToBeanShell strips the marker and addContextInfo evaluates the rest.
    private static final String BEANSHELL_PREFIX = "@bsh:";
    private static final Object STATIC_CACHE_VALUE = new Object();
    
    // Maps an event-type class to the type names allowed through; an empty collection means every
    // type of that class passes. Filled from the sendableEvents configuration in onInit, where a
    // repeated class replaces the earlier entry.
    private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();
    // Never null after onInit: either the configured comma-separated set or an empty set.
    // isBlocked checks it against both the message type and the wrapped event type.
    private Set<String> blockedMessageTypes;    
    // host and token are read by the connection-check task on every run, so values replaced by
    // fromXMap take effect at the next check.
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
    // debug and verbose only widen logging; verbose prints every post and discard instead of the
    // throttled samples.
    private boolean debug;
    private boolean verbose;
    private boolean sendSensorMeasure;
    private boolean sendHysData;
    private Interpreter beanshell = null;
    // Holds items that could not be posted in real time. A concurrent queue lets event threads add
    // while the cron callback drains it; every add is guarded by a size check against
    // maxQueueSize.
    private Queue<QueueHolder> queue = new ConcurrentLinkedQueue<QueueHolder>();
    // One permit, taken with tryAcquire in callback, so a cron tick that overlaps a still-running
    // flush skips instead of draining the queue twice at once.
    private Semaphore cronS = new Semaphore(1);
    private String cronResolution;
    // Both periods are stored in milliseconds, converted from seconds at load time and back to
    // seconds by toXMap.
    private long sendInactivityPeriod;
    private long sendMaxPeriod;
    private boolean sendRealTime;
    // The guard in every send path is size() > maxQueueSize, so an add is still accepted at
    // exactly maxQueueSize. With the default 1024 the queue can therefore reach 1025 items.
    private int maxQueueSize = 0;
    // Both timestamps start at 0, so the first cron tick with a non-empty queue sees a gap far
    // larger than either period and flushes at once. lastActivityTime is only moved by
    // sendInventory(Collection).
    private long lastActivityTime = 0;
    private long lastSentTime = 0;
    private CronHandler cronSpec;
    private String opid;
    private String fromidExpr;
    private String toidExpr;
    private boolean dryRun;
    // Written by the scheduler thread in the connection-check callback and read by event threads,
    // hence volatile.
    private volatile boolean adclConnected = false;
    // Time of the last connection-check attempt, or -1 before any. Send paths call reconnectADCL
    // only when this is older than adclReconnectionPeriod.
    private long lastAdclConnectionCheck = -1;
    // Repeat delay and first delay, in milliseconds, of the connection-check task (defaults 60000
    // and 5000).
    private int adclCheckDelay;
    private int adclInitialDelay;
    // When true, items that cannot be posted live are queued for sendToBus instead of being
    // dropped; dryRun disables queueing regardless.
    private boolean queueRealTimeOnFail;    
    // Lifetime in seconds of busEpcCache entries; a key still present suppresses another send of
    // the same tag, alarm or device change.
    private int maxRepeatPeriodSeconds;
    // Keys are built per kind: "INV<device>.<epc>.<port>" for reads and missing-tag reports,
    // "ALARM.<device>.<epc>.<port>" for alarms, "ALARM_DISABLED.<device>" for disabled-tag
    // changes. Entries are written only while connected, so nothing is suppressed while the bus is
    // down.
    private ObjectCache busEpcCache;
	// Minimum gap in milliseconds between lastAdclConnectionCheck and a reconnectADCL call made
	// from a send path.
	private long adclReconnectionPeriod = 5000L;
	private boolean sendInventories;
	private boolean sendTagMissings;
	private boolean sendAdvanPay;
	private boolean sendUSBSentEvents;
	private boolean sendAlarmEvent;
	private String alarmLogType;
	private String alarmignoredLogType;
	// When non-empty, disabled-tag, USB-sent and AdvanPay posts are sent once per zone with the
	// zone id as sender; alarm posts use only the zones that contain the alarm's antenna.
	private Collection<VirtualZone> zones = new HashSet<VirtualZone>();
	private String exportSettingsDir;
	private String encoding;
	// Handle of the recurring connection check. A null value is how reconnectADCL knows it may
	// schedule a new one; stop and a disabled reconnectADCL cancel it and reset it to null.
	private ScheduledFuture<?> checkTask;
	// When true, reads are wrapped in log JSON by AdvanCloudUtil.prepareJSONForLog; when false,
	// they are posted raw in real time and per antenna in sendToBus.
	private boolean postAsLog;
	private String logType;
	// When true, sendInventory(Collection) throws a RuntimeException before posting anything.
	private boolean sendRaw;
	// When true, notify and processMessage ignore all input, and postToBus always logs its dry-run
	// and success lines.
	private boolean usingInjection;

	private ScheduledFuture<?> pingTask;
	
    // Loads every setting from the configuration helper and registers the cron callback straight
    // away, so start registers it again only if stop removed it. Sending flags left unconfigured
    // default to true for sendRealTime, sendAdvanPay, sendAlarmEvent, sendHysData, postAsLog and
    // queueRealTimeOnFail.
    @Override
	public void onInit(){
        super.onInit();
        
        ConfigurationHelper ch = getConfigurationHelper();
        this.debug = ch.getBoolean("debug", false);
        this.verbose = ch.getBoolean("verbose", false);
        this.encoding = ch.getString("encoding", "gtin96");
        this.cronResolution = ch.getString("cronResolution", "*/5 * * * *");
        // Registers this object as the cron callback; callback(CronHandler) then runs on every
        // tick of cronResolution, every five minutes by default.
        this.cronSpec = 
            CronManager.getGlobal().addSpecification(cronResolution, this);
        
        this.dryRun = ch.getBoolean("dryRun", false);
        this.adclCheckDelay = ch.getInt("adclCheckDelay", 60000);
        this.adclInitialDelay = ch.getInt("adclInitialDelay", 5000);
        this.sendRealTime = ch.getBoolean("sendRealTime", true);
        this.postAsLog = ch.getBoolean("postAsLog", true);
        this.logType = ch.getString("logType", "");
        this.queueRealTimeOnFail = ch.getBoolean("queueRealTimeOnFail", true);
        
        // Seconds from configuration become milliseconds; multiplying by 1000L keeps the product
        // in long, so 240 becomes 240000.
        this.sendInactivityPeriod = ch.getInt("sendInactivityPeriod", 240) * 1000L;
        this.sendMaxPeriod = ch.getInt("sendMaxPeriod", 900) * 1000L;
        this.maxRepeatPeriodSeconds = ch.getInt("maxRepeatPeriod", 60);
        // A cache can be supplied as a configured object; otherwise a new named cache is created
        // so de-duplication always has a store.
        this.busEpcCache = (ObjectCache)ch.getObject("busEpcCache");
        
        if(this.busEpcCache == null){
        	this.busEpcCache = ObjectCacheManager.getNew("BUS_EPCFILTER", "BUS_EPCFILTER");
        }
        
        this.maxQueueSize =
			ch.getIntX("maxQueueSize",
		    		"com.welmevio.adcl.BusMaxQueueSize", 1024);
        
        // Any of the four list keys may supply entries. Each entry map needs eventTypeClass, a
        // fully qualified class name, and may give eventType as comma-separated names.
        List<Map> l = 
            ch.getList(
                new String[]{
                	"sendableEvents", 
                    "xsendableEvents", 
                    "ysendableEvents", 
                    "zsendableEvents"
                }, 
                new String[]{
                	"sendableEvent", 
                    "xsendableEvent", 
                    "ysendableEvent", 
                    "zsendableEvent"
                }
            );
        
        if(l != null){
            for(Map m : l){
                try {
                    String eventTypeClass = (String) m.get("eventTypeClass");
                    // A class that cannot be loaded, or any other error in one entry, is logged
                    // and skipped; the remaining entries still load.
                    Class clazz = Class.forName(eventTypeClass);
                    String eventType =  (String) m.get("eventType");
                    List<String> list = StringUtil.toList(eventType, ",");
                    // A missing eventType gives a null list, which is stored as an empty list and
                    // so allows every type of that class.
                    eventTypes.put(clazz, (list != null ? list : Collections.EMPTY_LIST));
                } catch (Exception e){
                    log.error(
                        "AdvanNetLibEventListener.onInit() error adding sendable events for class: " +
                            m.get("eventTypeClass") + ". Error message: " + e.getMessage()
                    );
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                }
            }
        }
        
        String s = ch.getString("blockedMessages");
        if (!ObjectHelper.isVoid(s)){
            blockedMessageTypes = StringUtil.toSet(s, ",");
        } else {
            blockedMessageTypes = Collections.EMPTY_SET;
        }
        
        this.host = ch.getString("host", "demo.adcl-server.example");
        this.template = ch.getString("template", "");
        this.options = ch.getString("options", "");
        this.deviceId = ch.getString("deviceId", "");
        this.exportSettingsDir = ch.getString("exportSettingsDir", "${user.home}");
        
        this.sendAdvanPay = ch.getBoolean("sendAdvanPay", true);
        this.sendUSBSentEvents = ch.getBoolean("sendUSBSentEvents", false);
        this.sendInventories = ch.getBoolean("sendInventories", false);
        this.sendTagMissings = ch.getBoolean("sendTagMissings", false);
        this.sendAlarmEvent = ch.getBoolean("sendAlarmEvent", true);
        this.sendSensorMeasure = ch.getBoolean("sendSensorMeasure", false);
        this.sendHysData = ch.getBoolean("sendHysData", true);
        this.sendRaw = ch.getBoolean("sendRaw", false);
        this.token = ch.getString("token");
        
        // fromid and fromidExpr are always read. With zones configured, the zone branches in the post
        // methods use each zone's id as the sender instead.
        String tmp = ch.getString("zones");
        // Zones are optional; when the setting is void the set stays empty and posts fall back to
        // per-antenna ids.
        if (!ObjectHelper.isVoid(tmp)){
        	parseZones(tmp);
        }
        	try {
	            this.fromid = ch.getString("fromid");
				// The raw id is kept for placeholder expansion and for toXMap; the script, or null
				// for a plain id, feeds addContextInfo. An EvalError stops initialisation as an
				// unchecked exception.
				this.fromidExpr = addToBeanShell(ch.getString("fromid"));
			} catch (EvalError e) {
				throw new RuntimeException(e);
			}
        
        try {
            this.toid = ch.getString("toid");
			this.toidExpr = addToBeanShell(ch.getString("toid"));
		} catch (EvalError e) {
			throw new RuntimeException(e);
		}
        
        this.toid = ch.getString("toid");
        this.opid = ch.getString("opid");
        
        this.alarmLogType = ch.getString("alarmLogType", "alarm");
        this.alarmignoredLogType = ch.getString("alarmignoredLogType", "alarmignored");
        
        if(this.sendRealTime){
        	log.info("Sending events in real time. Tag TTL time set to: " + this.maxRepeatPeriodSeconds + " seconds.");
        }
        
        // Uses the global ping flag read at construction, so pinging stays off unless that flag is
        // set.
        this.configurePing(enablePing);
    }
    
    // Always cancels a running ping task first, so repeated calls never leave two tasks. A new
    // task is scheduled only when b is true and the Scheduler service exists. A ping that throws
    // prints its stack trace and returns false.
    private void configurePing(boolean b){
    
        if (pingTask != null){
        	pingTask.cancel(true);
        }
    	
    	if (b){
	    	SchedulerService ss = 
	    		(SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
	    	
	    	if(ss != null){
		    	pingTask =
		    		ss.scheduleTaskWithFixedDelay(new SchedulerServiceCallback(){
						@Override
						public String getName() {
							return null;
						}
						
						@Override
						public boolean callback() {
							try {
								// The ping carries the raw fromid and toid without antenna
								// expansion, opid "ping" and an empty JSON object.
								AdvanCloudManager.getGlobal().getSCloudInstance()
									.postMessage(fromid, toid, "ping", "{}");
								
								// Each successful ping keeps this task scheduled, so the next
								// ping follows the configured period.
								return true;
								
							} catch (Exception e){
								e.printStackTrace();
							}
							
							return false;
						}
		    		},
		    		300,
		    		this.pingPeriodSecs,
		    		TimeUnit.SECONDS
		    	);
	    	}
    	}
    }
    
    
    /**
     * Parses the zones definition: a JSON list of zones or a single zone.
     * @param json
     */
    private void parseZones(String json){
    	// The parsed object decides the handling: a collection contributes every element that is a
    	// VirtualZone, logging an error for any other element; a single zone is added alone;
    	// anything else is only logged. Zones are added to the existing set rather than replacing
    	// it.
    	Object obj = JSONUtil.fromJSON(json);
    	
    	if (obj instanceof Collection){
    		Collection col = (Collection)obj;
    		
    		for (Object o : col){
    			if (o instanceof VirtualZone){
    				zones.add((VirtualZone)o);
    			} else {
    				log.error("Wrong definition of the zones: " + json);
    			}
    		}
    	} else if (obj instanceof VirtualZone){
    		zones.add((VirtualZone)obj);
    	} else {
    		log.error("Wrong definition of the zones: " + json);
    	}
    }

	// Only strips the marker; nothing is evaluated here. For example, "@bsh:fromid=\"dock\";"
	// returns "fromid=\"dock\";". The interpreter is created lazily on the first script and shared
	// by fromid and toid. Null or plain ids return null, which sends addContextInfo to placeholder
	// expansion.
	private String addToBeanShell(String expr) throws EvalError {
		if (expr != null && expr.startsWith(BEANSHELL_PREFIX)){
			if (this.beanshell == null){
				this.beanshell = new Interpreter();
			}
	        return expr.substring(BEANSHELL_PREFIX.length(), expr.length());
        }
		 
		return null;
    }
    
    // Restores what stop tears down: re-registers the cron callback if it was removed, schedules
    // the connection check, and re-applies the ping setting.
    @Override
	public void start(){
        super.start();
        if (this.cronSpec == null){
        	this.cronSpec = 
                CronManager.getGlobal().addSpecification(cronResolution, this);
        }
        this.reconnectADCL();
        this.configurePing(this.enablePing);
    }
    
    // Makes one last sendToBus attempt through flushQueue, which also stops the cloud instance. It
    // then cancels the connection check and ping and removes the cron callback before the base
    // class stops.
    @Override
	public void stop(){
        this.flushQueue();
        if (checkTask != null){
        	checkTask.cancel(true);
        	checkTask = null;
        }
        this.configurePing(false);
        if (this.cronSpec != null){
        	CronManager.getGlobal().removeSpecification(this.cronSpec);
        	this.cronSpec = null;
        }
        super.stop();
    }

    // Accepts only AdvanNetEvent, filters it against eventTypes, and expands it into messages.
    // Each unblocked message is routed by the type of its wrapped event through the if-else chain
    // below, where the first matching branch wins.
    @Override
	public void notify(EventBase event) {
    	if(!enabled || usingInjection) return;
        if (!(event instanceof AdvanNetEvent)){
            log.warn("Unsupported event type: " + event);
            return;
        }
        
        AdvanNetEvent de = (AdvanNetEvent) event;
        
        if (AdvanNetEventUtil.isSendable(eventTypes, de)){
            try {
                List<Message> l = AdvanNetEventUtil.getMessages(de);
                
                for (Message m : l) {
                    // Each message is handled as an EventMessage whose wrapped event drives the
                    // routing, not the message type itself.
                    EventMessage em = (EventMessage)m;
                    AdvanNetEvent internalEvent = em.getEvent();
                    
                    if (this.isBlocked(m)) {
                        continue;
                    }
                    
                    // The AdvanNet id and device id are stamped on the message; the routing below
                    // reads only the wrapped event.
                    if (m instanceof AdvanNetMessage) {
                        ((AdvanNetMessage)m).setAdvanNetId(
                                AdvanNetManager.getGlobal().getAdvanNetStatus().getID());
                    }
                    
                    if((m instanceof DeviceMessage) && (de instanceof DeviceEvent)) {
                        ((DeviceMessage)m).setDeviceId(((DeviceEvent)de).getDeviceId());
                    }
                    
                    // Each message has its own try, so one failed send is logged and the remaining
                    // messages are still routed.
                    try {
                    	// The three AdvanPay event types all go to sendAdvanPay, which builds the
                    	// matching payload; the sendAdvanPay flag gates each of them.
                    	if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.
                                equals(internalEvent.getType())){
                    		if (this.sendAdvanPay){
	                    		this.sendAdvanPay((TagEventX)internalEvent);
                    		}
                    		continue;
                    		
                        } else if (DeviceEvent.EventType.TAG_ADPY_RETURN.
                        		equals(internalEvent.getType())){
                        	if (this.sendAdvanPay){
                            	this.sendAdvanPay((TagEventX)internalEvent);
                        	}
                        	continue;
                        	
                        } else if (DeviceEvent.EventType.TAG_ADPY_READ.
                        		equals(internalEvent.getType())){
                        	if (this.sendAdvanPay){
                        		this.sendAdvanPay((TagEventX)internalEvent);
                        	}
                        	continue;
                        } else if (internalEvent instanceof InventoryEvent){
                        	InventoryEvent ie = (InventoryEvent)internalEvent;
	                       	this.sendInventory(ie.getInventory());
    	                   	continue;

                        } else if (this.sendHysData && internalEvent instanceof HysteresisEvent) {
							HysteresisEvent he = (HysteresisEvent)internalEvent;
							this.sendHysteresis(he);
							continue;

                        } else if (internalEvent instanceof TagWriteEvent){
                        	TagWriteEvent twe = (TagWriteEvent)internalEvent;
                        	this.sendTagWrite(twe);
                        	continue;

						} else if (internalEvent instanceof SensorEvent) {
							SensorEvent se = (SensorEvent)internalEvent;
							
							if (this.sendSensorMeasure){
								this.sendSensor(se);
							}
							continue;
							
                        } else if (internalEvent instanceof DeviceErrorEvent) {
                            DeviceErrorEvent dee = (DeviceErrorEvent)internalEvent;
                            Collection<DeviceError> errors = dee.getErrors();
                            
                            // Each device error becomes its own error post through sendError.
                            if (errors.size() > 0){
                                for (DeviceError error : errors){
                                    String errorCode = error.getHumanCode();
                                    int errorCodeint = error.getCode();
                                    this.sendError(errorCode, errorCodeint);
                                }
                            }
                            continue;

                        } else if(internalEvent instanceof TagAlarmEvent){
                        	TagAlarmEvent tae = (TagAlarmEvent)internalEvent;
                        	// TAG_SET_CHANGED alarms are handled as missing-tag reports through
                        	// sendInventory(TagAlarmEvent) under sendTagMissings. Every other
                        	// alarm goes to sendAlarm under sendAlarmEvent.
                        	if (AlarmEvent.AlarmType.TAG_SET_CHANGED == tae.getAlarmType()){
                        		if (this.sendTagMissings){
                        			this.sendInventory(tae);
                        		}
                        		continue;
                        	}
                        	if (this.sendAlarmEvent){
                        		this.sendAlarm(tae);
                        	}
                        	continue;
                        } else if(internalEvent instanceof DisabledTagsChangedEvent){
                        	DisabledTagsChangedEvent dtae = (DisabledTagsChangedEvent)internalEvent;
                        	if (this.sendAlarmEvent){
                        		this.sendDisabledTagsChange(dtae);
                        	}
                        	continue;
                        } else if (internalEvent instanceof USBSentEvent){
                        	USBSentEvent usbEvent = (USBSentEvent)internalEvent;
                        	if (this.sendUSBSentEvents){
	                        	this.sendUSBSent(usbEvent);
                        	}
                        }
                    } catch (Exception e){
                        // Only the exception message is logged; the stack trace is dropped.
                        log.error("Error processing event: " + e.getMessage());
                    }
                }
            } catch (MessageException e) {
                // Raised by AdvanNetEventUtil.getMessages; when it fails, none of that event's
                // messages are routed.
                log.error("Error sending event to", e);
            }
        }
    }

    // Serialises the configuration for fromXMap. Periods are written back in seconds, so 240000 ms
    // becomes 240. Zones are written as JSON only when at least one exists.
    @Override
	public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "host", this.host);
        XMLMarshallableUtil.setString(m, "token", this.token);
        XMLMarshallableUtil.setString(m, "toid", this.toid);
        XMLMarshallableUtil.setString(m, "fromid", this.fromid);
        XMLMarshallableUtil.setString(m, "opid", this.opid);
        XMLMarshallableUtil.setString(m, "cronResolution", this.cronResolution);
        XMLMarshallableUtil.setInt(m, "sendInactivityPeriod", (int)(this.sendInactivityPeriod / 1000L));
        XMLMarshallableUtil.setInt(m, "sendMaxPeriod", (int)(this.sendMaxPeriod / 1000L));
        XMLMarshallableUtil.setInt(m, "maxRepeatPeriod", this.maxRepeatPeriodSeconds);
        XMLMarshallableUtil.setBoolean(m, "sendRealTime", this.sendRealTime);
        XMLMarshallableUtil.setBoolean(m, "postAsLog", this.postAsLog);
        XMLMarshallableUtil.setString(m, "logType", this.logType);
        XMLMarshallableUtil.setBoolean(m, "sendAlarmEvent", this.sendAlarmEvent);
        XMLMarshallableUtil.setBoolean(m, "sendSensorMeasure", this.sendSensorMeasure);
        XMLMarshallableUtil.setBoolean(m, "sendInventories", this.sendInventories);
        XMLMarshallableUtil.setBoolean(m, "sendTagMissings", this.sendTagMissings);
        XMLMarshallableUtil.setBoolean(m, "sendAdvanPay", this.sendAdvanPay);
        XMLMarshallableUtil.setBoolean(m, "sendUSBSentEvents", this.sendUSBSentEvents);
        XMLMarshallableUtil.setString(m, "alarmLogType", this.alarmLogType);
        XMLMarshallableUtil.setString(m, "alarmignoredLogType", this.alarmignoredLogType);
        if (this.zones != null && this.zones.size() > 0){
        	XMLMarshallableUtil.setString(m, "zones", JSONUtil.toJSON(this.zones));
        }
        XMLMarshallableUtil.setString(m, "template", this.template);
        XMLMarshallableUtil.setString(m, "options", this.options);
        XMLMarshallableUtil.setString(m, "deviceId", this.deviceId);
        XMLMarshallableUtil.setString(m, "exportSettingsDir", this.exportSettingsDir);
        XMLMarshallableUtil.setString(m, "encoding", this.encoding);
        XMLMarshallableUtil.setBoolean(m, "sendRaw", this.sendRaw);
        
        XMLMarshallableUtil.setBoolean(m, "queueRealTimeOnFail", this.queueRealTimeOnFail);
        return m;
    }
    
    // Replaces the configuration from a map. Boolean send flags that are absent become false,
    // unlike onInit where several default to true; postAsLog, queueRealTimeOnFail and sendRaw are
    // set explicitly when absent. It ends by re-arming the connection check and ping.
    @Override
	public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        this.host = XMLMarshallableUtil.getString(m, "host");
        this.token = XMLMarshallableUtil.getString(m, "token");
        this.toid = XMLMarshallableUtil.getString(m, "toid");
        this.fromid = XMLMarshallableUtil.getString(m, "fromid");
        try {
			// Scripts are rebuilt from the new ids; an EvalError is only logged here, whereas
			// onInit stops on it.
			this.toidExpr = addToBeanShell(this.toid);
			this.fromidExpr = addToBeanShell(this.fromid);
		} catch (EvalError e) {
			log.error("BeanShell expression error", e);
		}
        this.opid = XMLMarshallableUtil.getString(m, "opid");
        String tmp = XMLMarshallableUtil.getString(m, "alarmLogType");
        // The alarm log types change only when the map holds a non-void value, so earlier values
        // survive a partial map.
        if (!ObjectHelper.isVoid(tmp)){
        	this.alarmLogType = tmp;
        }
        tmp = XMLMarshallableUtil.getString(m, "alarmignoredLogType");
        if (!ObjectHelper.isVoid(tmp)){
        	this.alarmignoredLogType = tmp;
        }
        this.cronResolution = XMLMarshallableUtil.getString(m, "cronResolution");
        // The cron callback is re-registered only for a non-void resolution, and the old
        // specification is removed first so the callback never runs twice per tick.
        if(!ObjectHelper.isVoid(this.cronResolution)){
        	if (this.cronSpec != null){
        		CronManager.getGlobal().removeSpecification(this.cronSpec);
        	}
        	this.cronSpec = 
                CronManager.getGlobal().addSpecification(cronResolution, this);
        }
        this.sendInactivityPeriod = XMLMarshallableUtil.getInt(m, "sendInactivityPeriod") * 1000L;
        this.sendMaxPeriod = XMLMarshallableUtil.getInt(m, "sendMaxPeriod") * 1000L;
        this.sendRealTime = XMLMarshallableUtil.getBoolean(m, "sendRealTime", false);
        // A missing postAsLog key means true, keeping the onInit default rather than the false
        // that getBoolean would give other flags.
        if (m.containsKey("postAsLog")){
        	this.postAsLog = XMLMarshallableUtil.getBoolean(m, "postAsLog", true);
        } else {
        	this.postAsLog = true;
        }
        this.logType = XMLMarshallableUtil.getString(m, "logType", "");
        this.maxRepeatPeriodSeconds = XMLMarshallableUtil.getInt(m, "maxRepeatPeriod");
        
        this.sendAlarmEvent = XMLMarshallableUtil.getBoolean(m, "sendAlarmEvent", false);
        this.sendSensorMeasure = XMLMarshallableUtil.getBoolean(m, "sendSensorMeasure", false);
        this.sendInventories = XMLMarshallableUtil.getBoolean(m, "sendInventories", false);
    	this.sendTagMissings = XMLMarshallableUtil.getBoolean(m, "sendTagMissings", false);
    	this.sendAdvanPay = XMLMarshallableUtil.getBoolean(m, "sendAdvanPay", false);
    	this.sendUSBSentEvents = XMLMarshallableUtil.getBoolean(m, "sendUSBSentEvents", false);
    	
        if(m.containsKey("queueRealTimeOnFail")){
            this.queueRealTimeOnFail = XMLMarshallableUtil.getBoolean(m, "queueRealTimeOnFail", true);
        } else {
            this.queueRealTimeOnFail = true;
        }
        
        // parseZones adds to the existing set, so the set is cleared first.
        this.zones.clear();
        tmp = XMLMarshallableUtil.getString(m, "zones");
        if (!ObjectHelper.isVoid(tmp)){
        	this.parseZones(tmp);
        } 
        this.template = XMLMarshallableUtil.getString(m, "template");
        this.options = XMLMarshallableUtil.getString(m, "options");
        this.deviceId = XMLMarshallableUtil.getString(m, "deviceId");
        
        if (m.containsKey("exportSettingsDir")){
        	this.exportSettingsDir = XMLMarshallableUtil.getString(m, "exportSettingsDir");
        }
        
        if(m.containsKey("sendRaw")){
        	this.sendRaw = XMLMarshallableUtil.getBoolean(m, "sendRaw");
        } else {
        	this.sendRaw= false;
        }
        this.encoding = XMLMarshallableUtil.getString(m, "encoding");
        
        if (this.sendRealTime){
        	log.info("Sending events in real time. Tag TTL time overloaded to: " + this.maxRepeatPeriodSeconds + " seconds.");
        }
        
        if (m.containsKey("debug")){
        	debug = XMLMarshallableUtil.getBoolean(m, "debug", false);
        }
        if (m.containsKey("verbose")){
        	verbose = XMLMarshallableUtil.getBoolean(m, "verbose", false);
        }
        
        this.reconnectADCL();
        
        // Ping runs only when the service is enabled and the global ping flag is on; otherwise any
        // running ping task is cancelled.
        if(this.enabled){
        	this.configurePing(this.enablePing);
        } else {
        	this.configurePing(false);
        }
    }
    
	// Reports a tag missing from its set. It shares the "INV" key form with inventory reads, so a
	// read and a missing report for the same device, EPC and port suppress each other within the
	// lifetime. For example, device "r1", EPC "E", port 2 gives "INVr1.E.2".
	private void sendInventory(TagAlarmEvent tae) throws IOException,
        EvalError {
		String devid = tae.getDeviceId();
		String epc = tae.getEPC();
		int port = tae.getAntennaPort();
	    if(this.verbose) log.info("received TAG_MISSING[" + epc + "]: " + this.host);
		String key = "INV" + devid + "." + epc + "." + port;
		if(this.busEpcCache.get(key) != null){
			if(this.verbose) log.info("Discarding epc (tag_missing) by maxRepeatPeriod: " + tae.getEPC()); 
			return;
		}
		
		// The cache entry is written only while connected, so repeats arriving while disconnected
		// are all queued rather than suppressed.
		if (this.adclConnected){
			this.busEpcCache.put(
			    key, 
			    epc, 
			    this.maxRepeatPeriodSeconds * 1000L
            );
		}
		
        // Live posting needs both sendRealTime and a connection. Otherwise the report is queued
        // unless queueing is off or dryRun is set.
        if(this.sendRealTime && this.adclConnected){
        	// Without verbose, the per-EPC info line is printed at most once every 120 seconds.
        	boolean shouldLog = 
            	LogUtil.shouldLogWithTimeFrequency(
            	    "ADFT_service_inv2", 
            	    120000
                );
        	if(!this.adclConnected){
        		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
            		log.warn("Connection error with AdvanCloud server: " + this.host);
        		}
				if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
					this.reconnectADCL();
				}
        		 
        		if(this.queueRealTimeOnFail){
                    if(this.queue.size() > this.maxQueueSize){
                        if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
                            log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
                        }
                        log.warn("AdvanCloud queue is full. Element discarded: " + tae);
                    } else {
                        this.queue.add(new QueueHolder(tae));
                        log.warn("AdvanCloud added element to queue: " + tae);
                    }
		        }
    			
    		} else {
    			if(this.verbose){
                    log.info("sending EPC[" + epc + "]: " + this.host);
                } else if(shouldLog){
                    log.info("sending EPC[" + epc + "] (Not all epcs will log a message): " + this.host);
                }
                
    			// Ids are expanded for the report's antenna port; opid falls back to "read".
    			this.postEPCToBus(
                    this.host, 
                    this.token, 
                    this.addContextInfo(this.fromid, this.fromidExpr, "fromid", port), 
                    this.addContextInfo(this.toid, this.toidExpr, "toid", port), 
                    this.opid != null ? this.opid : "read",
                    tae.getEPC()
                );
    		}
        } else if(this.queueRealTimeOnFail && !dryRun){
    	    // A queued missing report is stored as a TagAlarmEvent, so sendToBus later posts it
    	    // through postAlarmToBus as an alarm, not as a read.
    	    if(this.queue.size() > this.maxQueueSize){
    	        if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
        	        log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
        	    }
        	    log.warn("AdvanCloud queue is full. Element discarded: " + tae);
    	    } else {
    		    this.queue.add(new QueueHolder(tae));
    		    log.warn("AdvanCloud added element to queue: " + tae);
    	    }
		}
    }

	// Delegates the values of the inventory's item map to the collection overload.
	private void sendInventory(Inventory items) throws IOException,
        EvalError {
        sendInventory(items.getItems().values());
    }
	
	// Posts each read EPC of an inventory, suppressing repeats per device, EPC and antenna port,
	// and queues what cannot go live. Nothing happens when sendInventories is off.
	private void sendInventory(Collection<ReadEvent> items) throws IOException,
	        EvalError {
		if(!this.sendInventories){
			if(LogUtil.shouldLogWithTimeFrequency("ADCL_service_inv_dis", 120000)){
				log.info("Inventory data is disabled. Inventory data won't be sent.");
			}
			return;
		}
		// An empty collection is only logged; the loop then does nothing, but lastActivityTime is
		// still refreshed.
		if (items.size() == 0){
			log.info("sendInventory() empty!!");
		}
		// sendRaw throws before any read is processed; notify catches this and logs it, while
		// processMessage logs it with the stack trace.
		if (this.sendRaw){
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		for(ReadEvent re : items) {
			// The antenna port comes from the first TagData of the read, so a read seen on several
			// antennas is keyed and posted under its first port only.
			String key = "INV" + re.getDeviceId() + "." + re.getEPC() + "."  + re.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT);
			if(this.busEpcCache.get(key) != null){
				if(this.verbose) log.info("Discarding epc by maxRepeatPeriod: " + re.getEPC()); 
				continue;
			}
			
			// As in the missing-report path, entries are cached only while connected, so offline
			// repeats are all queued.
			if (this.adclConnected){
				this.busEpcCache.put(
				    key, 
				    re.getEPC(), 
				    this.maxRepeatPeriodSeconds * 1000L
                );
			}
			
	        if(this.sendRealTime && this.adclConnected){
	        	boolean shouldLog = 
	            	LogUtil.shouldLogWithTimeFrequency(
	            	    "ADFT_service_inv", 
	            	    120000
	                );
	        	if(!this.adclConnected){
	        		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
	            		log.warn("Connection error with AdvanCloud server: " + this.host);
	        		}
					if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
						this.reconnectADCL();
					}
	        		 
	        		if(this.queueRealTimeOnFail){
	                    if(this.queue.size() > this.maxQueueSize){
	                        if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
	                            log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
	                        }
	                        log.warn("AdvanCloud queue is full. Element discarded: " + re);
	                    } else {
	                        this.queue.add(new QueueHolder(re));
	                        log.warn("AdvanCloud added element to queue: " + re);
	                    }
			        }
	    			
	    		} else {
	    			if(this.verbose){
                        log.info("sending EPC[" + re.getEPC() + "]: " + this.host);
                    } else if(shouldLog){
                        log.info("sending EPC[" + re.getEPC() + "] (Not all epcs will log a message): " + this.host);
                    }
	    			
	    			// The port is unboxed from the first TagData and drives both id expansion and
	    			// the optional antenna JSON.
	    			int port = (Integer)re.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT);
                    if (USE_ANTENNA) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("{\"value\":")
                            .append('"')
                            .append(re.getEPC())
                            .append('"')
                            .append(",\"")
                            .append("data\":{")
                            .append("\"antenna\":")
                            .append(port)
                            .append("}}");
                        this.postEPCToBus(
                            this.host, 
                            this.token, 
                            this.addContextInfo(this.fromid, this.fromidExpr, "fromid", port), 
                            this.addContextInfo(this.toid, this.toidExpr, "toid", port), 
                            this.opid != null ? this.opid : "inventory",
                            sb.toString()
                        );
                    } else {
                        // Without USE_ANTENNA the bare EPC is handed to postEPCToBus, which may
                        // still wrap it in log JSON when postAsLog is true.
                        this.postEPCToBus(
    	                    this.host, 
    	                    this.token, 
    	                    this.addContextInfo(this.fromid, this.fromidExpr, "fromid", port), 
    	                    this.addContextInfo(this.toid, this.toidExpr, "toid", port), 
    	                    this.opid != null ? this.opid : "inventory",
    	                    re.getEPC()
    	                );
                    }
	    		}
	        } else if(this.queueRealTimeOnFail && !dryRun){
	    	    // Queued reads are stored as ReadEvent and grouped by device in sendToBus through
	    	    // parseByDeviceId.
	    	    if(this.queue.size() > this.maxQueueSize){
	    	        if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
	        	        log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
	        	    }
	        	    log.warn("AdvanCloud queue is full. Element discarded: " + re);
	    	    } else {
	    		    this.queue.add(new QueueHolder(re));
	    		    log.warn("AdvanCloud added element to queue: " + re);
	    	    }
			}
		}
		// The cron callback compares this time against sendInactivityPeriod, so steady inventory
		// traffic holds back the inactivity flush until sendMaxPeriod has passed.
		this.lastActivityTime = System.currentTimeMillis();
    }

    private void sendTagWrite(TagWriteEvent event) {
    }

	// Does not connect directly; it schedules a recurring connection check when enabled and none
	// exists, and cancels it when disabled. Because checkTask stays non-null once scheduled, the
	// throttled calls from send paths only act after stop or a disabled call has cleared it.
	private void reconnectADCL() {
    	if(this.enabled){
	        SchedulerService scheduler = 
	            (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
	        
	        if (scheduler == null) {
	        	log.error("SchedulerService is not started. AdvanCloud may not work properly.");
	        } else if (checkTask == null){
	        	checkTask =
	                scheduler.scheduleTaskWithFixedDelay(
	                    new SchedulerServiceCallback(){
	                        @Override
	                        public String getName(){
	                        	return getClass().getName();
	                        }
	                        
	                        @Override
	                        public boolean callback(){
	                        	try {
	                        		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CHECK", 600000)){
	                        			log.info("Checking ADCL...");
	                        		}
		    	                	// The time is stored before connecting, so the reconnect
		    	                	// throttle counts from the attempt even if connect throws.
		    	                	lastAdclConnectionCheck = System.currentTimeMillis();
		    	                    AdvanCloudManager.getGlobal().getSCloudInstance()
		    	                    	.connect(host, token);
		    	                    
		    	                    // The connection flag is taken from the cloud instance after
		    	                    // each connect, so every event thread sees the latest result
		    	                    // at its next send.
		    	                    adclConnected =
		    	                    	AdvanCloudManager.getGlobal().getSCloudInstance().isConnected();
		    	                    
		    	                    if (!adclConnected){
		    	                    	log.warn("AdvanCloud not connected.");
		    	                    }
	                        	} catch (Throwable e){
									// Any Throwable is logged and the callback returns false;
									// adclConnected keeps its previous value.
									log.error("AdvanCloud Bus cannot be started: " + e.getMessage(), e);
									return false;
								} 
								return true;
	                        }
	                    }, 
	                    this.adclInitialDelay, 
	                    this.adclCheckDelay,
	                    TimeUnit.MILLISECONDS
	                );
	        }
        } else {
        	log.info("Service not enabled.");
        	if (checkTask != null){
        		checkTask.cancel(true);
        		checkTask = null;
        	}
        }
    }

    // Posts the sensor value, as returned by MathUtil.roundTwoDecimals, as text under opid
    // "sensor". It checks only the connection, not sendRealTime, and always expands the ids for
    // port 1.
    private void sendSensor(SensorEvent se) throws IOException,
            EvalError {
	    if(this.adclConnected){
    		this.postToBus(
	            this.host, 
	            this.token,
	            this.addContextInfo(this.fromid, fromidExpr, "fromid", 1), 
	            this.addContextInfo(this.toid, toidExpr, "toid", 1), 
	            "sensor", 
	            Double.toString(MathUtil.roundTwoDecimals(se.getValue()))
	        );
    	} else if(this.queueRealTimeOnFail && !dryRun){
    		// Offline sensor values are queued unless queueing is off or dryRun is set.
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + se);
    		} else {
			    this.queue.add(new QueueHolder(se));
			    log.warn("AdvanCloud added element to queue: " + se);
    		}
		}
    }
    
    // Posts a tag alarm unless the same device, EPC and antenna raised one within
    // maxRepeatPeriodSeconds. The key is "ALARM.<device>.<epc>.<port>". Like sendSensor it needs
    // only a connection, not sendRealTime.
    private void sendAlarm(TagAlarmEvent tae) throws IOException, EvalError {
    	String epcs = tae.getEPC();
    	String antenna = "" + tae.getAntennaPort();
    	String devid = tae.getDeviceId();
    	
    	String key = "ALARM." + devid + "." + epcs + "." + antenna;
    	
		if(this.busEpcCache.get(key) != null){
			if(this.verbose) log.info("Discarding alarm epc by maxRepeatPeriod: " + epcs + " antenna: " + antenna); 
			return;
		}
		
    	// The key is cached only when the alarm is actually posted live; offline alarms are queued
    	// without a cache entry.
    	if (this.adclConnected){
	    	if(this.verbose) log.info("Discarding alarm epc: " + epcs + " antenna: " + antenna + ". We are not yet connected to AdvanCloud."); 
			
	    	this.busEpcCache.put(key, 
	    	    "",
	    	    this.maxRepeatPeriodSeconds * 1000L
    	    );
    	    
    	    this.postAlarmToBus(tae);
    	} else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + tae);
    		} else {
			    this.queue.add(new QueueHolder(tae));
			    log.warn("AdvanCloud added element to queue: " + tae);
    		}
		}
    }
    
    // Posts the current set of disabled tags for a device. The key holds only the device id, so
    // after one post any further change for that device is suppressed for maxRepeatPeriodSeconds,
    // even with a different tag set.
    private void sendDisabledTagsChange(DisabledTagsChangedEvent dtae) throws EvalError {
    	String devid = dtae.getDeviceId();
    	
    	String key = "ALARM_DISABLED." + devid;
    	if (log.isDebugEnabled()){
    		log.info("key: " + key);
    	}
    	
		if(this.busEpcCache.get(key) != null){
			if(this.verbose) log.info("Discarding disabled alarm epc by maxRepeatPeriod."); 
			return;
		}
		
    	if (this.adclConnected){
	    	this.busEpcCache.put(
	    	    key, 
	    	    key,
	    	    this.maxRepeatPeriodSeconds * 1000L
    	    );
    	    
    	    Set<DisabledTag> tags = dtae.getDisabledTags();
    	    
    	    this.postIgnoredAlarmToBus(dtae.getDeviceId(), tags);
    	    
    	} else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + dtae);
    		} else {
			this.queue.add(new QueueHolder(dtae));
    		}
		}
    }
    
	// Posts a USB-sent EPC with no repeat suppression. When queued, it is stored as an
	// ADCLUSBSentEvent pairing the EPC with the device id for postUSBSentToBus.
	private void sendUSBSent(USBSentEvent event) throws EvalError {
		String devid = event.getDeviceId();
		
		// Real-time posting requires a connection; otherwise the event is queued.
		if(this.sendRealTime && this.adclConnected) {
	    	this.postUSBSentToBus(event.getDeviceId(), event.getEPC());
    	} else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded. USB event: " + event.getEPC());
    		} else {
    			QueueHolder tmp = new QueueHolder(new ADCLUSBSentEvent(event.getEPC(), devid));
			    this.queue.add(tmp);
			    log.warn("AdvanCloud added element to queue: " + tmp);
    		}
		}
	}

    // Builds the AdvanPay payload for the event type. A payment uses the new EPC, a return uses
    // the old EPC, and a read uses neither. Any other type is logged and dropped.
    private void sendAdvanPay(TagEventX event) throws EvalError {
    	AdvanPayData data;
    	if (DeviceEvent.EventType.TAG_ADPY_PAYMENT.
                equals(event.getType())){
    		data = new ADPYPurchase(event.getTagData(), event.getNewEpc(), event.getDeviceId());
    		
        } else if (DeviceEvent.EventType.TAG_ADPY_RETURN.
        		equals(event.getType())){
        	data = new ADPYReturn(event.getTagData(), event.getOldEpc(), event.getDeviceId());
        	
        } else if (DeviceEvent.EventType.TAG_ADPY_READ.
        		equals(event.getType())){
        	data = new ADPYRead(event.getTagData(), event.getDeviceId());
        	
        } else {
        	log.error("Unknown event type: " + event.getType());
        	return;
        }
    	
    	// Live posting needs sendRealTime and a connection; otherwise the payload is queued, and
    	// sendToBus later merges payloads of the same type into one post.
    	if(this.sendRealTime && this.adclConnected){
    		this.postAdvanPayToBus(data);
    	} else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + data);
    		} else {
			    this.queue.add(new QueueHolder(data));
			    log.warn("AdvanCloud added element to queue: " + data);
    		}
		}
    }
    	
    // Turns a configured id into the id for one antenna port. A BeanShell script, when present,
    // wins. Otherwise the port replaces the ANTENNA_PORT property in the id through
    // StringUtil.replaceProperties, so an id "dock.${ANTENNA_PORT}" with port 3 gives "dock.3".
    private String addContextInfo(String id, String shellExpr, String shellTarget,
			Integer antennaPort) throws EvalError {
    	
    	// With no port, the ${ANTENNA_PORT} placeholder is removed, then trailing '.'
    	// characters are trimmed. Ids such as "zone.${ANTENNA_PORT}" still end cleanly.
    	if(antennaPort == null){
    		//without a port, drop the antenna port placeholder from the id
    		id = StringUtil.replaceString(id, "${ANTENNA_PORT}", "");
    		id = StringUtil.rtrim(id, '.');
    	}
    	
		  // The script path ignores id entirely: the result is whatever the script assigns to the
		  // variable named by shellTarget, "fromid" or "toid".
		  if(shellExpr != null){
			  // A null port is passed to the script as 0.
			  antennaPort = (antennaPort == null ? 0 : antennaPort);
			  // The port is prepended as an assignment, so "fromid=\"dock\"+ANTENNA_PORT;" with
			  // port 2 runs as ANTENNA_PORT=2 first and yields "dock2". The interpreter is shared
			  // by both ids and keeps variables between calls.
			  beanshell.eval("ANTENNA_PORT=" + antennaPort + ";" + shellExpr);
			  return (String)beanshell.get(shellTarget);
		  }
		
		Map props = new HashMap();
		props.put(TagDataValueId.ANTENNA_PORT.toString(), "" + antennaPort);
	    return StringUtil.replaceProperties(id, props);
    }
	
	// Posts presence state under opid "presence" or "no-presence". The content is the hysteresis
	// high level when IN_RANGE, and empty otherwise. For example, IN_RANGE with high level 1.5
	// posts "presence" with "1.5".
	private void sendHysteresis(HysteresisEvent event) throws IOException, EvalError {
		if (this.adclConnected){
			String distance = "";
			String presence = "presence";
			
			if (debug){
		        log.info("sending presence status: " + presence);
			}
			
			Hysteresis.State st = event.getState();
			
			if (Hysteresis.State.IN_RANGE.equals(st)) {
				distance = Double.toString(event.getHysteresis().getHighLevel());
			} else {
				presence = "no-presence";
			}
			                   
			this.postToBus(
	            this.host, 
	            this.token,
	            this.addContextInfo(this.fromid, fromidExpr, "fromid", 1), 
	            this.addContextInfo(this.toid, toidExpr, "toid", 1), 
	            presence, 
	            distance
	        );
		} else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + event);
    		} else {
			    this.queue.add(new QueueHolder(event));
			    log.warn("AdvanCloud added element to queue: " + event);
    		}
		}
    }
	
	private void sendError(String errorCode, int errorCodeInt) throws IOException,
	        EvalError {

		String error = "";
		// The numeric code prefixes the text only when it is zero. Code 0 with human code H gives
		// "0:H"; code 7 with human code H gives just "H".
		if(errorCodeInt == 0) {
			error = errorCodeInt + ":" + errorCode;
		} else {
			error = errorCode;
		}
		
		if (this.adclConnected){
		    this.postToBus(
		        this.host, 
		        this.token, 
		        this.addContextInfo(this.fromid, fromidExpr, "fromid", 1), 
		        this.addContextInfo(this.toid, toidExpr, "toid", 1), 
		        "error", 
		        error
            );
	    } else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + error);
    		} else {
			    this.queue.add(new QueueHolder(error));
			    log.warn("AdvanCloud added element to queue: " + error);
    		}
		}				
    }

	// Synchronous processing is unsupported and always throws.
	public Message processMessageSynchronous(Message message) {
        throw new RuntimeException("INVALID_OPERATION");
    }

    // Handles bus messages: ByeTagMessage is dropped, and anything else is treated as an
    // InventoryMessage and sent as an inventory. A cast or send failure is logged with its stack
    // trace.
    @Override
	public void processMessage(Message message){
        if (!this.enabled || usingInjection){
            return;
        }
        
        if (message instanceof ByeTagMessage){
        	if(this.verbose){
                log.info("Message discarded.");
            }
        	return;
        }
        
        try {
            InventoryMessage im = (InventoryMessage)message;
            this.sendInventory(im.getInventory());
            
        } catch (Exception e) {
            log.error("Error while processing inventory: ", e);
        }
    }

    // Appends a content query parameter to the base URL's file part, adding '&' first when
    // missing. For example, "/bus?x=1" with "abc" becomes "/bus?x=1&content=abc". The content is
    // appended exactly as given, without URL encoding.
    protected URL getURLWithContent(URL base, String content) throws MalformedURLException {
        String file = base.getFile();
        if (!file.endsWith("&")){
            file += "&";
        }
        return new URL(base.getProtocol(), base.getHost(), base.getPort(),
                file + "content=" + content);
    }
    
    // A message is blocked when either its own type or the string form of its wrapped event's type
    // is in blockedMessageTypes. For example, blocking "TAG_READ" stops any event message whose
    // event type prints as that name.
    private boolean isBlocked(Message m) {
        //1st try the message type:
        String type = m.getType();
        if (this.blockedMessageTypes.contains(type)){
            return true;
        }
        
        //If message type is not enough, try the event type...
        if (m instanceof EventMessage){
            type = ((EventMessage)m).getEvent().getType().toString();
        }
        return (this.blockedMessageTypes.contains(type));
    }

    // Looks up the class of the event's type object. An unknown class is not sendable, an empty
    // name list allows every type, and otherwise the type's string form must be listed.
    private boolean isSendable(AdvanNetEvent de) {
        Collection<String> col = this.eventTypes.get(de.getType().getClass());
        if (col != null){
            if (col.size() == 0){
                return true;
            } else {
                return col.contains(de.getType().toString());
            }
        }
        return false;
    }

    // Cron tick. When the queue is not empty it first schedules a connection check if none exists,
    // then flushes on inactivity or on the maximum period. It returns true after errors as well,
    // and false only when disabled.
    @Override
	public boolean callback(CronHandler handler) {
        if (!this.enabled){
            return false;
        }
        boolean acquired = false;
        try {
            if (this.cronS.tryAcquire()){
                acquired = true;

                long now = System.currentTimeMillis();
                if (queue.size() > 0){
                    log.info("AdvanCloud Bus Service");
                    this.reconnectADCL();
                	// Inactivity is checked before the maximum period. With 240 s and 900 s
                	// periods, activity 100 s ago and a last send 1200 s ago, inactivity is not
                	// reached, but the maximum period is, so the queue is flushed.
                	if ((now - lastActivityTime) > sendInactivityPeriod){
                        log.info("Send events["+ queue.size() +"] due to inactivity period reached");
                        sendToBus(queue);
                        // lastSentTime is set even when sendToBus returned early because the bus
                        // was down, so the next maximum-period flush waits a full period again.
                        lastSentTime = now;
                    }else if ((now - lastSentTime) > sendMaxPeriod){
                        log.info("Send events["+ queue.size() +"] due to max period reached");
                        sendToBus(queue);
                        lastSentTime = now;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged at most once every ten minutes.
            if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "X", 600000)){
                log.error("", e);
            }
            return true; // do not stop
        } finally {
            // The permit is released only if this call took it, so a skipped tick never releases a
            // permit held by a running flush.
            if (acquired){
                this.cronS.release();
            }
        }
        return true;
    }

    // Posts one EPC. With postAsLog it is wrapped in log JSON stamped with the current time, using
    // opid as the log type and the configured encoding. Otherwise the EPC text is posted as the
    // content.
    private void postEPCToBus(
            String host, 
            String token, 
            String fromid,
            String toid, 
            String opid, 
            String epc) {
        if (this.postAsLog){
            List<String> epcs = new ArrayList<String>();
            epcs.add(epc);
            postToBus(
                host, 
                token, 
                fromid,
                toid, 
                opid, 
                AdvanCloudUtil.prepareJSONForLog(
                    new Date().getTime(), 
                    epcs, 
                    opid, 
                    encoding,
                    true
                )
            );
        } else {
            postToBus(host, token, fromid, toid, opid, epc);
        }
    }
    
    // The single path to the bus. In dry run it only logs. When disconnected it may schedule a
    // connection check, then posts when connected, and queues a retry tuple on an I/O failure or
    // while disconnected. The tuple order matches the parameter order, so sendToBus can replay it
    // unchanged.
    private void postToBus(
            String host, 
            String token, 
            String fromid,
            String toid, 
            String opid, 
            String content) {
        long ts = System.currentTimeMillis();
        boolean shouldLog = LogUtil.shouldLogWithTimeFrequency("ADFT_service_detail", 120000);
    	// Dry-run lines are throttled to one every 120 seconds unless verbose or usingInjection is
    	// set; the token is always masked.
    	if(this.dryRun && (shouldLog || this.verbose || this.usingInjection)){
            log.info(
                "Posting(dry) to BusClient: host[" +
                    host + "] token[***] fromid[" + 
                    fromid + "] toid[" + toid + 
                    "] opid[" + opid + "] content: " + 
                    content
            );
        }
    	
    	// Reconnection is requested at most once per adclReconnectionPeriod, counted from the last
    	// check attempt.
    	if (!this.adclConnected && 
    		System.currentTimeMillis() - lastAdclConnectionCheck > adclReconnectionPeriod){
	    	this.reconnectADCL();
		}
    	
        if (!this.dryRun && this.adclConnected){ 
	        try {
	            AdvanCloudManager.getGlobal().getSCloudInstance().postMessage(fromid, toid, opid, content);
	            if(shouldLog ||this.verbose || this.usingInjection){
                    log.info(
                        "Posted to BusClient ts[" + (System.currentTimeMillis() - ts) +
                                " ms]: host[" + host + "] token[***] fromid[" + fromid +
                                "] toid[" + toid + "] opid[" + 
                                opid + "] content: " + 
                                content
                    );
	            }
	        } catch (Exception e) {
	        	if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "_BUSERRO", 60000)){
	            	log.error("", e);
	        	}
	        	// Only failures caused by an IOException, or with the message "COULDNOTPOSTNOTOK",
	        	// are queued for retry; any other failure is logged and dropped.
	        	if (this.queueRealTimeOnFail && !dryRun &&
	        			(e.getCause() instanceof IOException || "COULDNOTPOSTNOTOK".equals(e.getMessage()))){
                    if(this.queue.size() > this.maxQueueSize){
                        if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
                            log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
                        }
                        log.warn("AdvanCloud queue is full. Element discarded: " + Arrays.toString(new String[]{host, fromid, toid, opid, content}));
                    } else {
                        // The stored tuple includes host and token, so a replay uses the values
                        // from the time of failure, not the current ones. The logged copy leaves
                        // the token out.
                        this.queue.add(new QueueHolder(new String[]{host, token, fromid, toid, opid, content}));
                        log.warn("AdvanCloud added element to queue: " + Arrays.toString(new String[]{host, fromid, toid, opid, content}));
                    }
	            }
	        }
        } else if(this.queueRealTimeOnFail && !dryRun){
    		if(this.queue.size() > this.maxQueueSize){
    			if(LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"SIZE_ERROR", 10 * 60 * 1000L)){
    				log.warn("AdvanCloud queue is full. If connection is fine, perhaps adjust queue size configuration: " + this.maxQueueSize);
    			}
    			log.warn("AdvanCloud queue is full. Element discarded: " + Arrays.toString(new String[]{host, fromid, toid, opid, content}));
    		} else {
			    this.queue.add(new QueueHolder(new String[]{host, token, fromid, toid, opid, content}));
			    log.warn("AdvanCloud added element to queue: " + Arrays.toString(new String[]{host, fromid, toid, opid, content}));
    		}
		}
    }

    // Makes one sendToBus attempt and then stops the cloud instance after a one-second pause.
    // Anything still queued stays in memory, and errors only print their stack traces.
    private void flushQueue(){
        try {
            sendToBus(queue);
        } catch (EvalError e) {
            e.printStackTrace();
        }
                
        try {
            Thread.sleep(1000);
            AdvanCloudManager.getGlobal().getSCloudInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Posts queued items in a fixed order: reads, queued log contents, AdvanPay payloads, USB-sent
    // events, alarms, sensor values, disabled-tag changes, presence states, errors and replayed
    // failures. Synchronized so only one flush runs at a time. While disconnected it returns at
    // once and leaves the queue as it is.
    private synchronized void sendToBus(Queue<QueueHolder> queue) throws EvalError {
		if(!this.adclConnected){
    		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
        		log.warn("Connection error with AdvanCloud server: " + this.host);
    		}
    		
			if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
				this.reconnectADCL();
			}
    		return;
		}
		
        List<QueueHolder> events = ListUtil.fromQueue(queue, false);
        // Each QueueHolder fills only one payload field, or the device id and content pair, so
        // each queued item is picked up by the parser for its kind.
        Map<String, List<TagData>> m = parseByDeviceId(events);
        Map<String, List<String>> m2 = parseEventsByDeviceId(events);
        ADPYPurchase p = parseADPYPayments(events);
        ADPYReturn r = parseADPYReturns(events);
        ADPYRead reads = parseADPYReads(events);
        List<ADCLUSBSentEvent> usbSentEvents = parseUSBEvent(events);
        List<TagAlarmEvent> alarms = parseTagAlarmEvent(events);
        List<SensorEvent> sensorEvents = parseSensorEvents(events);
        List<DisabledTagsChangedEvent> disabledTagsChangedEvents
        	= parseDisabledTagsChangedEvent(events);
        List<HysteresisEvent> hysteresisEvents = parseHysteresisEvents(events);
        List<String> errors = parseErrors(events);
        List<String[]> failures = parseFailures(events);
        
        // Queued reads are sent as one log post per device, using logType. Queued (devId, content)
        // entries also go out per device with opid "log". A post holds every antenna's reads, so
        // its ids name no port.
        if (this.postAsLog){
	        // Every read of a device goes into one log post, and posts sent through postToBus may
	        // add retry tuples to the queue being flushed.
	        for (String devId : m.keySet()){
	        	List<String> epcs = new ArrayList<String>();
	        	for(TagData td : m.get(devId)){
	        		epcs.add(td.getEPC());
	        	}
	        	String content = 
	        		AdvanCloudUtil.prepareJSONForLog(
	        			    new Date().getTime(), 
	        			    epcs, 
	        			    logType, 
	        			    this.encoding,
	        			    true
	        			);
	            this.postToBus(
	                    this.host, 
	                    this.token, 
	                    this.addContextInfo(this.fromid, fromidExpr, "fromid", null), 
	                    this.addContextInfo(this.toid, toidExpr, "toid", null), 
	                    this.opid != null ? this.opid : "read", 
	                    content
	                );
	        }
	        // Queued log contents are already JSON strings, so the final false argument passes
	        // them through prepareJSONForLog without EPC encoding.
	        for (String devId : m2.keySet()){
	            String content = 
	        		AdvanCloudUtil.prepareJSONForLog(
	        			    new Date().getTime(), 
	        			    m2.get(devId), 
	        			    this.logType,
	        			    this.encoding,
	        			    false
	        			);
	        	this.postToBus(
	                    this.host, 
	                    this.token, 
	                    this.addContextInfo(this.fromid, fromidExpr, "fromid", null), 
	                    this.addContextInfo(this.toid, toidExpr, "toid", null),                        
	                    "log", 
	                    content
	                );
	        }
        } else {
	        // Without postAsLog, a device's reads are split by antenna through
	        // AdvanCloudUtil.prepareJSONByAntenna2, and each port gets its own post with ids
	        // expanded for that port.
	        for (String devId : m.keySet()){
	            Map<Integer, String> jsons = 
	               AdvanCloudUtil.prepareJSONByAntenna2(DeviceUtil.getDeviceByID(devId), 
	                   					m.get(devId));
	            for(int port : jsons.keySet()){
	            	String json = jsons.get(port);
	                this.postToBus(
	                        this.host, 
	                        this.token, 
	                        this.addContextInfo(this.fromid, fromidExpr, "fromid", port), 
	                        this.addContextInfo(this.toid, toidExpr, "toid", port), 
	                        this.opid != null ? this.opid : "read",
	                        json
	                     );
	            }
	            
	        }
			// now don't send the messages
			if(m2.size() > 0 && 
			   LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "XXXX",60*60*1000)){
				// In this mode queued log contents are not posted; their presence is reported at
				// most once an hour.
				log.info("Queue contents must be sent using postAsLog parameter");
			}  
        }
        // Each AdvanPay type has been merged into one object, so there is at most one post per
        // type.
        if (p != null){
        	this.postAdvanPayToBus(p);
        }
        if (r != null){
        	this.postAdvanPayToBus(r);
        }
        if (reads != null){
        	this.postAdvanPayToBus(reads);
        }
        if (usbSentEvents != null && usbSentEvents.size() > 0){
        	for (ADCLUSBSentEvent e : usbSentEvents){
        		this.postUSBSentToBus(e.devid, e.epc);
        	}
        }
        if (alarms != null && alarms.size() > 0){
        	for (TagAlarmEvent e : alarms){
        		this.postAlarmToBus(e);
        	}
        }
        if (sensorEvents != null){
        	for (SensorEvent se : sensorEvents){
	            this.postToBus(
	                this.host, 
	                this.token,
	                this.addContextInfo(this.fromid, fromidExpr, "fromid", 1), 
	                this.addContextInfo(this.toid, toidExpr, "toid", 1), 
	                "sensor", 
	                Double.toString(MathUtil.roundTwoDecimals(se.getValue()))
	            );
        	}
        }
        if (disabledTagsChangedEvents != null){
        	for (DisabledTagsChangedEvent dtae : disabledTagsChangedEvents){
	            Set<DisabledTag> tags = dtae.getDisabledTags();
	    	    this.postIgnoredAlarmToBus(dtae.getDeviceId(), tags);
    	    }
        }
        if (hysteresisEvents != null){
        	for (HysteresisEvent he : hysteresisEvents){
        		String distance = "";
    			String presence = "presence";
    			
    			Hysteresis.State st = he.getState();
    			
    			if (Hysteresis.State.IN_RANGE.equals(st)) {
    				distance = Double.toString(he.getHysteresis().getHighLevel());
    			} else {
    				presence = "no-presence";
    			}
    			this.postToBus(
    	            this.host, 
    	            this.token, 
    	            this.addContextInfo(this.fromid, fromidExpr, "fromid", 1), 
    	            this.addContextInfo(this.toid, toidExpr, "toid", 1), 
    	            presence, 
    	            distance
    	        );
        	}
        }
        if (errors != null){
        	for (String error : errors){
		        this.postToBus(
		                this.host, 
		                this.token, 
		                this.addContextInfo(this.fromid, fromidExpr, "fromid", 1), 
		                this.addContextInfo(this.toid, toidExpr, "toid", 1), 
		                "error", 
		                error
		            );
        	}
		}
        if (failures != null){
        	// Replays each failed post with exactly the arguments it was queued with.
        	failures.forEach(f -> this.postToBus(f[0], f[1], f[2], f[3], f[4], f[5]));
        }
    }

    // Merges every queued ADPYRead into the first one found, which is modified in place. It
    // returns null when none were queued.
    private ADPYRead parseADPYReads(List<QueueHolder> events) {
        ADPYRead adpy = null;
        for (QueueHolder qh : events){
        	if (qh.adpyData != null && qh.adpyData instanceof ADPYRead){
        		if (adpy == null){
        			adpy = (ADPYRead)qh.adpyData;
        		} else {
        			adpy.add((ADPYRead)qh.adpyData);
        		}
        	}
        }
        return adpy;
    }
    
    // Same merge as parseADPYReads, for returns.
    private ADPYReturn parseADPYReturns(List<QueueHolder> events) {
	    ADPYReturn adpy = null;
        for (QueueHolder qh : events){
        	if (qh.adpyData != null && qh.adpyData instanceof ADPYReturn){
        		if (adpy == null){
        			adpy = (ADPYReturn)qh.adpyData;
        		} else {
        			adpy.add((ADPYReturn)qh.adpyData);
        		}
        	}
        }
        return adpy;
    }
    
    // Same merge as parseADPYReads, for payments.
    private ADPYPurchase parseADPYPayments(List<QueueHolder> events) {
        ADPYPurchase adpy = null;
        for (QueueHolder qh : events){
        	if (qh.adpyData != null && qh.adpyData instanceof ADPYPurchase){
        		if (adpy == null){
        			adpy = (ADPYPurchase)qh.adpyData;
        		} else {
        			adpy.add((ADPYPurchase)qh.adpyData);
        		}
        	}
        }
        return adpy;
    }
    
    // Collects the queued USB-sent events in queue order; the result may be empty but is never
    // null.
    private List<ADCLUSBSentEvent> parseUSBEvent(List<QueueHolder> events) {
	    List<ADCLUSBSentEvent> adpys = new ArrayList<ADCLUSBSentEvent>();
		for (QueueHolder qh : events){
        	if (qh.event != null && qh.event instanceof ADCLUSBSentEvent){
        		adpys.add(qh.event);
        	}
        }
	    return adpys;
    }
    
    // Collects queued alarms, including missing-tag reports queued by
    // sendInventory(TagAlarmEvent).
    private List<TagAlarmEvent> parseTagAlarmEvent(List<QueueHolder> events) {
        List<TagAlarmEvent> alarms = new ArrayList<TagAlarmEvent>();
        for (QueueHolder qh : events){
        	if (qh.tae != null && qh.tae instanceof TagAlarmEvent){
            	alarms.add(qh.tae);
        	}
        }
        return alarms;
    }
    
    private List<HysteresisEvent> parseHysteresisEvents(List<QueueHolder> events) {
        List<HysteresisEvent> alarms = new ArrayList<HysteresisEvent>();
        for (QueueHolder qh : events){
        	if (qh.he != null && qh.he instanceof HysteresisEvent){
            	alarms.add(qh.he);
        	}
        }
        return alarms;
    }
    
    // Collects retry tuples queued by postToBus, each in postToBus parameter order.
    private List<String[]> parseFailures(List<QueueHolder> events) {
        List<String[]> alarms = new ArrayList<String[]>();
        for (QueueHolder qh : events){
        	if (qh.failure != null && qh.failure instanceof String[]){
            	alarms.add(qh.failure);
        	}
        }
        return alarms;
    }
    
    // Posts a device's disabled tags. While disconnected outside dry run it returns without
    // posting or queueing. With zones, one post per zone uses the zone id as sender and
    // alarmignoredLogType as opid. Otherwise one "log" post per antenna of the device uses ids
    // expanded for that reader port.
    private void postIgnoredAlarmToBus(String deviceId, Set<DisabledTag> tags) throws EvalError {
		if (!this.adclConnected && !this.dryRun){
    		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
        		log.warn("Connection error with AdvanCloud server: " + this.host);
    		}
			if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
				this.reconnectADCL();
			}
    		return;
		}
		
		if (zones.size() > 0){
			for (VirtualZone sd : zones){
		    	String json = 
		    		AdvanCloudUtil.prepareJSONForAlarmDisabledEPCs(tags, 
		    			sd.getId(),
		    		    this.alarmignoredLogType,
		    		    this.encoding
		    		);
		    	
		        this.postToBus(
		    	    this.host, 
		    	    this.token, 
		    	    sd.getId(), 
		    	    this.addContextInfo(this.toid, toidExpr, "toid", null), 
		    	    this.alarmignoredLogType, 
		    	    json
		        );
			}
		} else {
			Device d = DeviceUtil.getDeviceByID(deviceId);
			
			// The JSON embeds the expanded sender id of each antenna, so every antenna gets its
			// own payload.
			for (Antenna a : d.getAntennas()){
				String fid = 
					this.addContextInfo(this.fromid, this.fromidExpr, "fromid", 
						a.getReaderPort()); 
				String json = 
		    		AdvanCloudUtil.prepareJSONForAlarmDisabledEPCs(tags, fid, 
		    				this.alarmignoredLogType, this.encoding);
				
		        this.postToBus(
					this.host, 
					this.token, 
					fid, 
					this.addContextInfo(this.toid, this.toidExpr, "toid", a.getReaderPort()), 
					"log", 
					json
				);
			}
		}
    }
    
    // Posts one USB-sent EPC as log JSON with a null encoding, using the same disconnected and
    // zone rules as postIgnoredAlarmToBus. Without zones the same EPC is posted once per antenna
    // of the device, so four antennas give four posts.
    private void postUSBSentToBus(String deviceId, String epc) throws EvalError {
		if (!this.adclConnected && !this.dryRun){
    		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
        		log.warn("Connection error with AdvanCloud server: " + this.host);
    		}
    		
			if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
				this.reconnectADCL();
			}
    		return;
		}
		
		if (zones.size() > 0){
			for (VirtualZone sd : zones){
				List<String> epcs = Arrays.asList(new String[]{epc});
		    	String json = 
		    		AdvanCloudUtil.prepareJSONForLog(
		    		    System.currentTimeMillis(),
		    		    epcs,
		    		    this.logType,
		    		    null,
		    		    true
		    		);
		    	
		        this.postToBus(
		    	    this.host, 
		    	    this.token, 
		    	    sd.getId(), 
		    	    this.addContextInfo(this.toid, toidExpr, "toid", null), 
		    	    this.alarmignoredLogType, 
		    	    json
		        );
			}
		} else {
			Device d = DeviceUtil.getDeviceByID(deviceId);
			
			for (Antenna a : d.getAntennas()){
				List<String> epcs = Arrays.asList(new String[]{epc});
				String json = 
		    		AdvanCloudUtil.prepareJSONForLog(
	        			    System.currentTimeMillis(), 
	        			    epcs, 
	        			    this.logType,
	        			    null,
	        			    true
	        			);
				
		        // The sender is the raw fromid without port expansion; only toid is expanded for
		        // each antenna.
		        this.postToBus(
					this.host, 
					this.token,
					this.fromid, 
					this.addContextInfo(this.toid, this.toidExpr, "toid", a.getReaderPort()), 
					"log", 
					json
				);
			}
		}
		
    }
    
    // Posts an AdvanPay payload. With zones, the JSON is built for port 0 and sent once per zone.
    // Otherwise the JSON is built per antenna of the device, and antennas whose JSON is null are
    // skipped.
    private void postAdvanPayToBus(AdvanPayData data) throws EvalError {
		if (!this.adclConnected && !this.dryRun){
    		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
        		log.warn("Connection error with AdvanCloud server: " + this.host);
    		}
			if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
				this.reconnectADCL();
			}
    		return;
		}
		
		if (zones.size() > 0){
			for (VirtualZone sd : zones){
		    	String json = 
		    		AdvanCloudUtil.prepareJSONForAdvanPay(data, 0);
		    	
		        this.postToBus(
		    	    this.host, 
		    	    this.token, 
		    	    sd.getId(), 
		    	    this.addContextInfo(this.toid, toidExpr, "toid", null), 
		    	    this.alarmignoredLogType, 
		    	    json
		        );
			}
		} else {
			Device d = DeviceUtil.getDeviceByID(data.getDeviceId());
			for (Antenna a : d.getAntennas()){
				String json = 
		    		AdvanCloudUtil.prepareJSONForAdvanPay(data, a.getReaderPort());
				String fid = 
					this.addContextInfo(this.fromid, this.fromidExpr, "fromid", 
						a.getReaderPort());
				if (json == null) {
					//Nothing to post for this antenna
					continue;
				}
		        this.postToBus(
					this.host, 
					this.token, 
					fid, 
					this.addContextInfo(this.toid, this.toidExpr, "toid", a.getReaderPort()), 
					"log", 
					json
				);
			}
		}
    }

	// Posts a tag alarm to the zones containing its antenna, or, when none match, once with ids
	// expanded for the alarm's port. It returns without queueing when disconnected outside dry
	// run, and logs any other exception.
	private void postAlarmToBus(TagAlarmEvent alarm) throws EvalError {
		if (!this.adclConnected && !this.dryRun){
    		if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "CON_ERROR", 120000)){
        		log.warn("Connection error with AdvanCloud server: " + this.host);
    		}
			if (System.currentTimeMillis() - this.lastAdclConnectionCheck > this.adclReconnectionPeriod){
				this.reconnectADCL();
			}
    		return;
		}
		
		try {
			Collection<VirtualZone> alarmZones = this.getZones(alarm);
			
			if (alarmZones != null && alarmZones.size() > 0){
				for (VirtualZone z : alarmZones){
			    	String json = 
			    		AdvanCloudUtil.prepareJSONForTagAlarm(alarm,
			    			z.getId(),
			    		    this.alarmLogType,
			    		    this.encoding);
			    	
			        this.postToBus(
			    	    this.host, 
			    	    this.token, 
			    	    z.getId(), 
			    	    this.addContextInfo(this.toid, toidExpr, "toid", null), 
			    	    this.alarmLogType, 
			    	    json
			        );
				}
			} else {
				// The port is turned into text and parsed back. If parsing fails, the raw fromid
				// and toid are used and a throttled warning is logged.
				String ports = "" + alarm.getAntennaPort();
				String fid = this.fromid;
				String tid = this.toid;
				
				try {
					int antennPort = Integer.parseInt(ports);
					fid = this.addContextInfo(this.fromid, this.fromidExpr, "fromid", antennPort);
					tid = this.addContextInfo(this.toid, this.toidExpr, "toid", antennPort);
				} catch (NumberFormatException e){
	            	if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "ANT", 120000)){
	            		log.warn("Antenna port cannot be parsed: "+ ports + ". Perhaps is from a Bulk alarm?");
	            	}
				}
				
		    	String json = 
		    		AdvanCloudUtil.prepareJSONForTagAlarm(alarm,
		    			fid,
		    		    this.alarmLogType,
		    		    this.encoding);
				
		        this.postToBus(
					this.host, 
					this.token, 
					fid, 
					tid, 
					"log", 
					json
				);
			}
		} catch (Exception e){
			log.error("", e);
		}
    }
    
    // A zone without a device id matches on antenna port alone; a zone with one must also match
    // the alarm's device. The result is empty when no zones are set or none match.
    private Collection<VirtualZone> getZones(TagAlarmEvent alarm) {
    	List<VirtualZone> alarmZones = new ArrayList<VirtualZone>();
    	
	    for (VirtualZone zone : zones){
	    	if (ObjectHelper.isVoid(zone.getDeviceId())){
	    		if (zone.containsAntenna(alarm.getAntennaPort(), 0, 0)){
	    			alarmZones.add(zone);
	    		}
	    	} else {
	    		if (zone.containsAntenna(alarm.getDeviceId(), 
	    				alarm.getAntennaPort(), 0, 0)){
	    			alarmZones.add(zone);
	    		}
	    	}
	    }
	    
	    return alarmZones;
    }

	// Writes token, host, template, options and device id as separate files into a ".advancloud"
	// subdirectory of each listed directory. System properties in exportSettingsDir are expanded
	// first, and the list is split on commas, so "a,b" writes to two places. Null values are
	// written as empty files.
	@Override
	public void export() throws IOException {
		String dirs = StringUtil.replaceSystemProperties(this.exportSettingsDir);
		
		List<String> l = StringUtil.toList(dirs, ",");
		
		for (String dir : l){
			log.info("Exporting settings to[" + this.exportSettingsDir + "]: " + dir);
			
			File baseDir = new File(dir, ".advancloud");
			
			FileUtil.makeSureDirectoryExists(baseDir);
			
			FileUtil.stringToFile(
				new File(baseDir, "token"),
				this.token == null ? "" : this.token);
			FileUtil.stringToFile(
				new File(baseDir, "host"),
				this.host == null ? "" : this.host);
			FileUtil.stringToFile(
				new File(baseDir, "template"),
				this.template == null ? "" : this.template);
			FileUtil.stringToFile(
				new File(baseDir, "options"),
				this.options == null ? "" : this.options);
			FileUtil.stringToFile(
				new File(baseDir, "deviceid"),
				this.deviceId == null ? "" : this.deviceId);
		}
	}
	
	// Groups the first TagData of each queued read by device id; items without a read are skipped.
	private Map<String, List<TagData>> parseByDeviceId(List<QueueHolder> events) {
    	Map<String, List<TagData>> m = new HashMap<String, List<TagData>>();
    	
    	for (QueueHolder qh : events){
    		if (qh.re == null){
    			continue;
    		}
    		List<TagData> l = m.get(qh.re.getDeviceId());
    		if (l == null){
    			l = new ArrayList<TagData>();
    			m.put(qh.re.getDeviceId(), l);
    		}
    		
    		l.add(qh.re.getFirst());
    	}
    	
		return m;
    }
	
	// Groups queued content strings by their device id, in queue order.
	private Map<String, List<String>> parseEventsByDeviceId(List<QueueHolder> events) {
    	Map<String, List<String>> m = new HashMap<String, List<String>>();
    	
    	for (QueueHolder qh : events){
    		if (qh.content == null){
    			continue;
    		}
    		List<String> l = m.get(qh.devId);
    		if (l == null){
    			l = new ArrayList<String>();
    			m.put(qh.devId, l);
    		}
    		
    		l.add(qh.content);
    	}
    	
		return m;
    }
    
    private List<SensorEvent> parseSensorEvents(List<QueueHolder> events){
    	List<SensorEvent> adpys = new ArrayList<SensorEvent>();
    	for (QueueHolder qh : events){
        	if (qh.se != null && qh.se instanceof SensorEvent){
        		adpys.add(qh.se);
        	}
        }
    	return adpys;
    }
    
    private List<DisabledTagsChangedEvent> parseDisabledTagsChangedEvent(
	        List<QueueHolder> events) {
	    List<DisabledTagsChangedEvent> adpys = new ArrayList<DisabledTagsChangedEvent>();
    	for (QueueHolder qh : events){
        	if (qh.dtae != null && qh.dtae instanceof DisabledTagsChangedEvent){
        		adpys.add(qh.dtae);
        	}
        }
    	return adpys;
    }
    
    private List<String> parseErrors(List<QueueHolder> events) {
	    List<String> adpys = new ArrayList<String>();
    	for (QueueHolder qh : events){
        	if (qh.error != null && qh.error instanceof String){
        		adpys.add(qh.error);
        	}
        }
    	return adpys;
    }
    
    public static enum ConnectState {NOT_CONFIGURED, NOT_CONNECTED, CONNECTED, ERROR};
    
    // NOT_CONFIGURED when disabled; otherwise reflects the result of the last connection check.
    public final ConnectState isConnected(){
    	if (!enabled){
    		return ConnectState.NOT_CONFIGURED;
    	}
    	
	    return adclConnected ? ConnectState.CONNECTED : ConnectState.NOT_CONNECTED;
    }

    // Wrapper for one queued item. Each constructor fills a single payload field, or the device id
    // and content pair, and the parse methods in sendToBus select items by which field is set.
    private static class QueueHolder {
    	private ReadEvent re;
    	private String devId;
    	private String content;
    	private AdvanPayData adpyData;
    	private ADCLUSBSentEvent event;
    	private TagAlarmEvent tae;
    	private SensorEvent se;
		private DisabledTagsChangedEvent dtae;
		private HysteresisEvent he;
		private String error;
		private String[] failure;
		
		private QueueHolder(ReadEvent re){
    		this.re = re;
    	}

    	private QueueHolder(TagAlarmEvent tae){
    		this.tae = tae;
    	}
    	
    	private QueueHolder(AdvanPayData adpyData){
    		this.adpyData = adpyData;
    	}
    	
    	private QueueHolder(ADCLUSBSentEvent event){
    		this.event = event;
    	}
    	
    	private QueueHolder(String devId, String content) {
			this.devId = devId;
			this.content = content;
	    }

		private QueueHolder(SensorEvent se) {
			this.se = se;
	    }

		private QueueHolder(DisabledTagsChangedEvent dtae) {
			this.dtae = dtae;
		}

		private QueueHolder(HysteresisEvent he) {
			this.he = he;
		}

		public QueueHolder(String error) {
			this.error = error;
		}

		public QueueHolder(String[] failure) {
	        this.failure = failure;
        }
    }

    public void shutdown() {
    }

    // Only flips the flag. The connection check and ping keep running until reconnectADCL,
    // fromXMap or stop next reacts to it, while notify, processMessage and the cron callback read
    // it at once.
    public void setEnabled(boolean b) {
		this.enabled = b;
	    
    }

	// Chooses between log JSON and raw posting for later sends and queue flushes.
	public void setPostAsLog(boolean b) {
		this.postAsLog = b;
	    
    }

	// Sets sendRealTime; when false, reads, missing reports, USB-sent and AdvanPay events are
	// queued instead of posted live.
	public void sendDatRealTime(boolean b) {
		this.sendRealTime = b;
	    
    }

	// Sets sendAdvanPay, which gates all three AdvanPay event types in notify.
	public void sendPayData(boolean b) {
		this.sendAdvanPay = b;
	    
    }

	// Sets sendAlarmEvent, which gates tag alarms and disabled-tag changes in notify.
	public void sendSafeData(boolean b) {
		this.sendAlarmEvent = b;
	    
    }
}
