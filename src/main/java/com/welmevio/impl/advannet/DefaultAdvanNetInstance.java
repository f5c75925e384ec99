/*
 * Tracks the runtime status of one instance: state messages are kept in a cache with a
 * time-to-live, and messageKeys keeps their keys in insertion order. getMessages reads the
 * messages back and drops keys whose cache entries have expired, and updateState turns the
 * remaining messages into the operation-state list. addMessage stores a message and, depending on
 * configuration, fires alarms or events, calls the hook stored under "/runtime/hook" through
 * setParameter, and adds a feed entry. execute maps system and device events to system states that
 * it sends to the diagnostics object. onInit must run before messages are added or read, because
 * it supplies messageCache.
 */
package com.welmevio.impl.advannet;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.spec.syndicate.SyndicateEntry;
import com.welmevio.framework.spec.syndicate.SyndicateFeed;
import com.welmevio.framework.spec.syndicate.SyndicateManager;
import com.welmevio.os.OSManager;
import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetHook;
import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.advannet.AdvanNetListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.AdvanNetStatusSetter;
import com.welmevio.spec.advannet.DiagnosticMessage;
import com.welmevio.spec.advannet.StateDeviceMessage;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.spec.advannet.StateMessageFilter;
import com.welmevio.spec.advannet.alarm.AlarmManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AlarmUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.hashing.HashUtil;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.Application;
import net.ihg.util.Component;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.EnvManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.NetworkInfo;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.TransformCollection;
import net.ihg.util.TransformList;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultAdvanNetInstance extends InitializableBase 
							implements AdvanNetInstance, AdvanNetStatusSetter, ActuatorAction {

	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	/** Whether the alarms raised for error messages carry the error as well as the message. */
	private static final boolean GENERATE_ALARM_WITH_STACKTRACES = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.advannet.AlarmWithStacktraces", false);

	/**
	 * All the identifiers and operation status. 
	 */
	private List<OperationState> states = new ArrayList<OperationState>();
	
	/**
	 * Changes only through updateSystemState; execute notifies diagnostics directly and leaves
	 * this field untouched.
	 */
	private SystemState systemState = SystemState.INITIALIZING;
	
	private AdvanNetDiagnostic diagnostics;
	
	
	/**
	 * Each key is the string form of a message's hashCode. The cache may expire an entry while its
	 * key is still here, so this list can hold stale keys until getMessages removes them.
	 */
	private List<String> messageKeys = new ArrayList<String>();
	private ObjectCache messageCache; 
	private boolean generateEvents;
	private boolean forceDiagnosticsUpdate;
	private Collection<AdvanNetListener> listeners = new ArrayList<AdvanNetListener>();
	

	private SyndicateFeed feed = null;
	
	/**
	 * The eth0 MAC address in formatted form, read from NetworkInfo or, if that throws
	 * IOException, from the OS network settings; getID combines it with port.
	 */
	private String id; //id for the runtime system
	
	/**
	 * Stays -1 until onInit reads it. getID caches its result on the first call, so an id built
	 * before onInit keeps -1 for good.
	 */
	private int port = -1;
	
	public DefaultAdvanNetInstance() {
		
		// Stays the only state until the first updateState call rebuilds the list.
		states.add(OperationState.OK); //OK by default
		
		{
			id = SystemState.INITIALIZING.toString();
			try {
				id = NetworkUtil.toFormattedString(NetworkUtil.macFromFormattedString(
									NetworkInfo.getMacAddress("eth0")), true);
			} catch (IOException e) {
				e.printStackTrace();
				NetworkSettings settings = OSManager.getGlobal().getNetworkManager().getSettings("eth0");
				id =  NetworkUtil.toFormattedString(settings.getMacAddress(), true);
			}	
		}
	}


	/**
	 * Reads messageCache, which addMessage and getMessages need, along with the event flags, port
	 * and diagnostics. When no diagnostics object is configured, execute ignores every event.
	 */
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		messageCache = (ObjectCache) ch.getObject("messageCache");
		generateEvents = ch.getBoolean("generateEvents", false);
		forceDiagnosticsUpdate = ch.getBoolean("forceDiagnosticsUpdate", false);
		// the port of the agent's REST API, the second part of the instance id
		port = ch.getInt("port", 3161);
		
		
		diagnostics  = (AdvanNetDiagnostic) ch.getObject("diagnostics");
	}

	
	/**
	 * Rebuilds the states from the current messages on every call and returns the same list
	 * instance, which the next call clears and refills.
	 */
	public List<OperationState> getOperationState() {
		updateState();
		return states;
	}
	
	public SystemState getSystemState() {
		return systemState;
	}
	
	
	/**
	 * Without forceDiagnosticsUpdate, a null state or a repeat of the current state is ignored;
	 * for example, going from OK to OK notifies no one. With the flag on, every call stores the
	 * state and notifies diagnostics, including a null state.
	 */
	public void updateSystemState(SystemState state) {
		if(forceDiagnosticsUpdate || (state != null &&  !systemState.equals(state) ) ) { //TODO check for valid transition?
			systemState = state;
			if(diagnostics != null) {
				diagnostics.notify(systemState);
			}
		}
	}
	
	
	/**
	 * Returns null when no application version is found, so callers such as toXMap must accept a
	 * null version.
	 */
	public SoftwareVersion getVersion() {
		Application app = EnvManager.findVersion();
		if(app != null)
			return app.getVersion();
		
		log.warn("getVersion() unable to find AdvanNet version. Perhaps this is a development system without the proper classpath?");
		return null;
	}
	
	
	public String getSoftComponents() {
		return EnvManager.getFormattedComponents();
	}
	
	
	
	
	/**
	 * Keeps messageKeys order. When a key's cache entry is gone, the key is removed and the
	 * following keys shift down by one, so both i and n are decremented to re-read the same slot.
	 * Example: with keys [a,b,c] where b has expired, at i=1 b is removed, i drops to 0 and n to
	 * 2, and the next pass reads c at index 1.
	 */
	@Override
	public List<StateMessage> getMessages() {
		List<StateMessage> l = new ArrayList<StateMessage>();
		int n = messageKeys.size();
		for (int i = 0; i < n; i++) {
			if(i < messageKeys.size()) {
				Object o = messageCache.get(messageKeys.get(i));
				if( o == null) { //cleanup missing entries
					messageKeys.remove(i);
					// the following keys shifted down by one
					i--;
					n--;
				}
				else {//all is good
					l.add((StateMessage)o);
				}
			}
		}
		return l;
	}
	
	/**
	 * Gets the messages filtering any message that the StateMessageFilter does not accept. 
	 * @param filter
	 * @return
	 */
	public List<StateMessage> getMessages(StateMessageFilter filter) {
		List<StateMessage> l = new ArrayList<StateMessage>();
		for (StateMessage sm : getMessages()) {
			if(filter.accepts(sm)) {
				l.add(sm);
			}
		}
		return l;
	}
	
	/**
	 * Does not create entry in the syndicate feed
	 */
	public void addMessage(StateMessage msg, long ttl) {
		addMessage(msg, false, ttl);
	}
	
	
	
	/**
	 * Messages cannot be repeated. In case the same message is added it will be replaced to extend the TTL. 
	 */
	public void addMessage(StateMessage msg, boolean createFeed, long ttl) {
		String hash = msg.hashCode()+"";
		if(!messageKeys.contains(hash)) {
			messageKeys.add(hash);
		}
		// Checked before the put so that it reflects whether a live entry already existed. The
		// hook and the feed run only when it is false, while alarms and events fire on every call
		// whenever generateEvents is on.
		boolean exists = messageCache.get(hash) != null;
		messageCache.put(hash, msg, ttl);
		//generate events if needed
		if(generateEvents) {
			String id = null;
			if( msg instanceof StateDeviceMessage) {
				id = ((StateDeviceMessage)msg).getDeviceId();
			}
			// An error-type message raises an alarm under its normalized code, and every call
			// schedules that code's cancellation for 60 minutes later, which matches the text
			// appended to the alarm message.
			if(msg.getType().isErrorType()) { // ALARMS
				
				AlarmManagement.AlarmCode code = AlarmUtil.normalize(msg.getType());
				if(GENERATE_ALARM_WITH_STACKTRACES) {
					AlarmUtil.fireAlarm(code, null, msg.getError()+":"+msg.getMessage()+"."
									+" This alarm will be automatically disabled in 60 minutes");
				}	
				else {
					AlarmUtil.fireAlarm(code, null, msg.getMessage()+"."
							+" This alarm will be automatically disabled in 60 minutes");							
				}
				//cancel after 60 minutes
				AlarmUtil.cancelAlarm(code, 60, TimeUnit.MINUTES);
				
			}
			else { //NOT ALARMS
				// The event is tagged with this instance's id; the device id of a
				// StateDeviceMessage is copied only when the created event is a DeviceEvent.
				AdvanNetEvent event = (AdvanNetEvent) AdvanNetEventUtil.createEvent(msg);
				event.setAdvanNetId(getID());
				
				if(!ObjectHelper.isVoid(id)) {
					if(event instanceof DeviceEvent) {
						((DeviceEvent)event).setDeviceId(id);
					} 
				}
				AdvanNetEventUtil.sendEvent(event, EventUtil.RUNTIME_ASYNCH);		
			}
		}
		
		// The hook is whatever object setParameter stored under this path. Its exceptions are
		// caught and logged, so a failing hook does not stop the feed step below.
		AdvanNetHook hook = (AdvanNetHook) getParameter("/runtime/hook");
		if(hook != null && !exists && hook != null) {
			try {
				hook.onMessage(msg);
			}
			catch(Exception e) {
				LogUtil.logWithTimeFrequency(hook.getClass().getName()+"", (1000 * 60), log, 
						"Error executing AdvanNetHook: "+e.getMessage(), e, 4);
			}
		}
		
		//generate syndicate msg
		if(!exists && createFeed && feed != null) {
			String title = msg.getType().isErrorType() ? "ERROR" : "INFO";
			SyndicateEntry entry = SyndicateManager.getGlobal().createEntry(hash, title, msg.getMessage());
			feed.addEntry(entry);
		}
		
	}
	
	public List<DiagnosticMessage> getDiagnostics() {
		throw new RuntimeException();
	}
	
	
	/**
	 * Starts from [OK]; each message that is not ADVANNET_INFO removes OK and adds one state, so
	 * repeats are possible. Example: one boot problem and two comm problems give [BOOT_PROBLEMS,
	 * COMM_PROBLEMS, COMM_PROBLEMS], while INFO-only messages leave [OK].
	 */
	private void updateState() {
		states.clear();
		states.add(OperationState.OK);
		List<StateMessage> msgs = getMessages();
		for (StateMessage msg : msgs) {
			if(!AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO.equals(msg.getType())) {
				if(states.contains(OperationState.OK)) {
					states.remove(OperationState.OK);
				}
				if(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM.equals(msg.getType())) { //TODO arrange types
					states.add(OperationState.BOOT_PROBLEMS);
				}
				else if(AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM.equals(msg.getType())) { 
					states.add(OperationState.COMM_PROBLEMS);
				}
				else { //other types
					states.add(OperationState.INTERNAL_PROBLEMS);
				}
			}
		}
	}
	
	/**
	 * Lazily built cache of the id string and its bytes, filled by the synchronized getters below.
	 */
	String advannetid = null; 
	byte [] advannetidBytes = null;
	
	/**
	 * Based on the MAC-ID
	 */
	public synchronized String getID() {
		if(advannetid == null) {
			 advannetid = id != null ? "AdvanNet-instance-"+id+"-"+port : "AdvanNet-instance";
		}
		return advannetid;
	}
	
	/**
	 * Uses String.getBytes() without a charset, so the bytes follow the platform default encoding.
	 */
	public synchronized byte[] getIDBytes() {
		if(advannetidBytes == null) { 
			advannetidBytes = getID().getBytes();
		}
		return advannetidBytes;
	}
	
	
	
	/**
	 * One operation state is written as a single "status" string, and several as a "states" list
	 * of "state" elements. Calling getOperationState here also prunes expired messages. Uptime is
	 * the System.nanoTime difference from AdvanNetManager.START_UPTIME, converted to milliseconds.
	 */
	public Map toXMap() {
		Map result = new LinkedHashMap();
		
		List<OperationState> states = getOperationState();
		if(states.size() == 1) {
			XMLMarshallableUtil.setString(result, "status", states.get(0).toString());
		}
		else {
			List<XMLMarshallable> l = new TransformList<XMLMarshallable>(states) {
				@Override
				public XMLMarshallable transform(Object object) {
					return new AbstractXMLMarshallable() {
						@Override
						public Map toXMap() {
							Map m = new HashMap();
							m.put("state", object.toString());
							return m;
						}
					};
				}
			};
			XMLMarshallableUtil.setList(result, "states", l, "state", false);
		}
		
		
		getVersion();
		
		XMLMarshallableUtil.setString(result, "id", getID());
		XMLMarshallableUtil.setObject(result, "version", getVersion());
		
		XMLMarshallableUtil.setString(result, "uptime", 
				DateUtil.formatRelativeTs(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - AdvanNetManager.START_UPTIME), false));
		
		XMLMarshallableUtil.setInt(result, "devices", DeviceManager.getGlobal().getManagement().getDevicesSize());		
		
		//add device data
		Collection<XMLMarshallable> devices = new TransformCollection<XMLMarshallable>(DeviceUtil.getAllDevices()) {
			@Override
			public XMLMarshallable transform(Object object) {
				Device d = (Device) object;
				return DeviceUtil.toNiceXML(d, false);
			}
		};
		
		
		XMLMarshallableUtil.setList(result, "devices", devices, "device", false);
		
		
		//components - add component data
		Collection<XMLMarshallable> comps = new TransformCollection<XMLMarshallable>(EnvManager.getComponents()) {
			@Override
			public XMLMarshallable transform(Object object) {
				return new AbstractXMLMarshallable() {

					@Override
					public Map toXMap() {
						Map m = new HashMap();
						m.put("description", object.toString());
						return m;
					}
				} ;
			}
			
		};
		
		
		XMLMarshallableUtil.setList(result, "components", comps, "component", false);
		
		
		
		//messages
		XMLMarshallableUtil.setList(result, "messages", AdvanNetUtil.getStatus().getMessages(), "message", true);
		
		
		return result;
	}
	
	

	public void fromXMap(Map m) throws InvalidFormatException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}


	/**
	 * Does nothing.
	 */
	public void addHiddenAttribute(String att) {}


	/**
	 * Does nothing.
	 */
	public void addHiddenAttributes(Collection<String> atts) {}


	///////////////////////////////////////////////////
	//	ActuatorAction
	private boolean isInError = false;
	/**
	 * Concurrent map behind getParameter and setParameter; addMessage reads the hook from it on
	 * every call.
	 */
	private Map<String, Object> params = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Returns null until diagnostics is configured, and always returns null after that. A GPIO or
	 * other hardware error sets isInError, and nothing here clears it. From then on, start-up and
	 * device-connected events no longer report INITIALIZING or OK, while validation failures and
	 * shutdown still do.
	 */
	@Override
	public ActionFuture execute(ActuatorEvent event) {
		if(diagnostics == null) {
			log.info("Diagnistics system is loading up. Event["+event.getType()+"] cannot be handled: "+event);
			return null;
		}
		
		//system events //TODO a better state machine
		if(!isInError && SystemEvent.SystemEventType.SYSTEM_STARTING_UP.equals(event.getType())) {
			diagnostics.notify(SystemState.INITIALIZING);
		}
		else if(SystemEvent.SystemEventType.SYSTEM_HW_GPIO_ERROR.equals(event.getType()) || SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR.equals(event.getType())) {
			isInError = true;
			diagnostics.notify(SystemState.HW_OTHER_ERROR);
		}
		else if(!isInError && AdvanNetEvent.AdvanNetEventType.ADVANNET_DEVICE_CONNECTED.equals(event.getType())) {
			diagnostics.notify(SystemState.OK);
		}
		else if(AdvanNetEvent.AdvanNetEventType.ADVANNET_DEVICE_FAILED_VALIDATION.equals(event.getType())) {
			diagnostics.notify(SystemState.HW_RFID_ERROR);			
		}
		else if(SystemEvent.SystemEventType.SYSTEM_SHUTING_DOWN.equals(event.getType())) {
			diagnostics.notify(SystemState.SHUTTING_DOWN);
			diagnostics.shutdown();
		}
		else {
			log.info("Event type["+event.getType()+"] not handled in diagnostics. Status is in error? "+isInError);
		}
		return null;
	}


	@Override
	public long getExpectedDuration() {
		return 10;
	}


	/**
	 * Combines hashes of the instance id and the event type, so every event of one type on this
	 * instance maps to the same context value.
	 */
	@Override
	public long getRunningContext(ActuatorEvent event) { 
		return HashUtil.hash32(getID().hashCode(), event.getType().hashCode());
	}


	@Override
	public void stop() {
		//TODO notify that the system is shuting down?
	}

	@Override
	public boolean isCompatible(EventBaseType type) {
		return false;
	}
	///////////////////////////////////////////////////
	
	
	
	
	public void shutdown() { 
		log.info("Shutting down diagnostics..");
		if(diagnostics != null)
			diagnostics.shutdown();
	}



	@Override
	public void verify(Map xmap, Map<String, Object> ctx)
			throws ActuatorException {
	}

	public void registerListener(AdvanNetListener listener) {
		if(listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(AdvanNetListener listener) {
		listeners.remove(listener);
	}
	
	public Map<String, Class> getParameters_2() {
		return null;
	}

	public Object getParameter(String path) {
		return params.get(path);
	}

	@Override
	public boolean setParameter(String path, Object value) {
		params.put(path, value);
		return true;
	}


	/**
	 * Synchronized so that concurrent callers share a single feed, which is created on first use
	 * with the instance id and the title "AdvanNet".
	 */
	public synchronized SyndicateFeed getSyndicate() {
		if(feed == null) {
			feed = SyndicateManager.getGlobal().createFeed(getID(), "AdvanNet");
		}
		return feed;
	}
	
}
