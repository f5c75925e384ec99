/*
 * Holds one device mode's configuration, loaded from a parsed XML map: its RFID read modes, the
 * default and active read mode, the events and actions the device offers, and actuator triggers
 * that pair an event with an action. fromXMap must run before the getters return any content; it
 * builds each item through the factory reached from the owning system mode and ends by setting the
 * active mode to the default. Read modes are kept both in a list and in a map keyed by operation
 * mode, and the default and active modes are stored only as keys into that map. Changes to the
 * action triggers raise the protected needsUpdate flag.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.conf.ActionTrigger;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.RFIDMode;
import com.welmevio.advannetlib.spec.conf.RFIDReadTrigger;
import com.welmevio.advannetlib.spec.conf.SystemMode;
import com.welmevio.advannetlib.spec.device.DeviceAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultDeviceMode implements DeviceMode, XMLMarshallable {

	private static final ClassLog log = ClassLog.getClassLog("[CONF]");
    
	private DefaultSystemMode system;
	private String id;
	private List<RFIDMode> modes = new ArrayList<RFIDMode>();
	/**
	 * Lookup used by getDefaultReadMode and getActiveReadMode; if two parsed modes share an
	 * operation mode, the later one wins here while the list keeps both.
	 */
	private Map<RFIDOperationMode, RFIDMode> modesByMode = new HashMap<RFIDOperationMode, RFIDMode>();
	private Collection<ActionTrigger> actuators = new ArrayList<ActionTrigger>();
	/**
	 * Keys into modesByMode rather than mode objects, so a key with no parsed mode makes the
	 * matching getter return null.
	 */
	private RFIDOperationMode defaultMode;
	private RFIDOperationMode activeMode;
	private Collection<DeviceEvent> events = new ArrayList<DeviceEvent>();
	private RFIDReadTrigger readTrigger; 

	private Collection<ActionTrigger> actionTriggers = new ArrayList<ActionTrigger>();
	private Collection<ActuatorEvent> availableEvents = new ArrayList<ActuatorEvent>();
	private Collection<DeviceAction> availableActions = new ArrayList<DeviceAction>();
	
	/**
	 * Raised by the trigger accessors and mutators below; nothing in this class clears it.
	 */
	protected boolean needsUpdate;

	public DefaultDeviceMode(DefaultSystemMode system) {
		this.system = system;
	}

	@Override
	public Map toXMap() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// The default read mode is resolved in order: the defaultReadMode attribute, then the
		// first parsed mode flagged "default", then the only mode when there is exactly one, then
		// the first mode with a warning.
		id = XMLMarshallableUtil.getString(m, "id");
		defaultMode = XMLMarshallableUtil.getEnum(m, "defaultReadMode",RFIDOperationMode.class);
		
		// The readModes section is mandatory; without it loading stops with a FORMAT error before
		// any existing modes are cleared.
		List<Map> l = XMapUtil.getMultipleChild(m, "readModes", "readMode");
		if (l == null) {
			log.error("RFID read modes not defined. Aborting mode loading.");
			throw new RuntimeException(AdvanNetConstants.ERROR.FORMAT.toString());
		}
		// Clearing first makes a repeated load replace the earlier modes instead of appending to
		// them.
		modes.clear();
		modesByMode.clear();
		RFIDMode rMode;
		for (Map modeMap : l) {
			rMode = system.getInstance().getFactory().createRFIDReadMode(this, modeMap);
			if (rMode == null) {		//if a mode could not be parsed, it must continue parsing the rest of the modes.
				LogUtil.logWithFrequency(getClass().getName() +"AC_MODE_WRONG", 200, log, 
						"RFID read mode can not be parsed: " + modeMap, 3);
			} else {
				modes.add(rMode);
	    		modesByMode.put(rMode.getMode(), rMode);
			}
			// Only the first mode flagged "default" counts, and only when no defaultReadMode
			// attribute was given.
			if ((defaultMode == null) && rMode != null && ObjectHelper.getBoolean("default", modeMap, false)) {
				defaultMode = rMode.getMode();
			}
		}
		if (modes.size() == 0) {
			LogUtil.logWithFrequency(getClass().getName() +"0_MODES", 200, log, 
					"No RFID read modes defined.", 3);
		}
		
		// A single mode becomes the default silently; with modes A and B and no flag, the warning
		// below is logged and A is chosen.
		if (defaultMode == null && modes.size()==1) {
			defaultMode = modes.iterator().next().getMode();
		}
		
		if (defaultMode == null) {
			LogUtil.logWithFrequency(getClass().getName() +"AC_MODE_MISSING", 200, log, 
					"Active RFID read mode not defined. The first found will be used.", 3);
		}
		
		if (defaultMode==null && modes.size() > 0) {
			defaultMode = modes.iterator().next().getMode();
		}
		
		
		//Parsing device available events and actions
		l = XMapUtil.getMultipleChild(m, "availableEvents", "availableEvent");
		// Events are replaced only when the section is present; an absent section keeps the
		// previous list, and an entry the factory rejects is logged and skipped.
		if (l != null) {
			availableEvents.clear();
			for(Map eventMap: l) {
    			try {
	    			availableEvents.add(system.getInstance().getFactory().createEvent(eventMap));
    			} catch (AdvanNetLibException e) {
    				log.error("Error parsing Event from map: " + eventMap, e);
    			}
    		}
    	}
		l = XMapUtil.getMultipleChild(m, "availableActions", "availableAction");
		if (l != null) {
			availableActions.clear();
			for(Map actionMap: l) {
    			try {
	    			availableActions.add(system.getInstance().getFactory().createAction(actionMap));
    			} catch (AdvanNetLibException e) {
    				log.error("Error parsing Event from map: " + actionMap, e);
    			}
    		}
    	}
		
		//PROCESSING ACTUATOR ACTION TRIGGERS
		l = XMapUtil.getMultipleChild(m, "actuators", "actuator");
		// Each actuator entry needs "event" and "action" sub-maps; any failure, including a
		// missing sub-map or a wrong type, drops just that entry.
		if (l!=null) {
			actuators.clear();
			actionTriggers.clear();
			for (Map actuatorMap : l) {
				try {
					Map tmp = (Map)actuatorMap.get("event");
					ActuatorEvent event = system.getInstance().getFactory().createEvent(tmp);
					tmp = (Map)actuatorMap.get("action");
					DeviceAction action = system.getInstance().getFactory().createAction(tmp);
					actionTriggers.add(system.getInstance().getFactory().createActionTrigger(event, action));
					
				} catch (Exception e) {
					log.error("Error parsing ActionTrigger: " + e.getMessage(), e);
				}
			}
		}
		
		// Every load resets the active mode to the resolved default, discarding an earlier
		// setActiveRFIDReadMode choice.
		activeMode = defaultMode;
	}

	public void addHiddenAttribute(String att) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void addHiddenAttributes(Collection<String> atts) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public List<RFIDMode> getReadModes() {
        return modes;
    }

	/**
	 * The live collection is returned, so callers can change the triggers through it; the flag is
	 * raised on every call, even when nothing changes.
	 */
	public Collection<ActionTrigger> getActionTriggers() {
		needsUpdate = true;
		return actionTriggers;
	}
	
	public void addActionTrigger(ActionTrigger actionTrigger) {
		if (actionTrigger != null ) {
			actionTriggers.add(actionTrigger);
			needsUpdate = true;
		}
	}
	
	public void removeActionTrigger(ActionTrigger actionTrigger) {
		// The flag is raised only when the trigger was actually present and removed.
		if (actionTriggers.remove(actionTrigger)) {
			needsUpdate = true;
		}
	}
	
	public void clearActionTriggers() {
		if (actionTriggers.size()>0) {
			actionTriggers.clear();
			needsUpdate = true;
		}
	}
	
	public Collection<ActuatorEvent> getAvailableEvents() {
		return availableEvents;
	}
	
	public Collection<DeviceAction> getAvailableActions() {
		return availableActions;
	}

	public RFIDMode getDefaultReadMode() {
		// Returns null when no default was resolved or the default key names a mode that was not
		// parsed.
		return modesByMode.get(defaultMode);
	}
	
	public RFIDReadTrigger getReadTrigger() {
		return readTrigger;
	}

	public void setRFIDTrigger(RFIDReadTrigger trigger) {
		this.readTrigger = trigger;
	}
	
	@Override
    public String getId() {
        return id;
    }
	
	@Override
	public SystemMode getSystemMode() {
		return system;
	}
	
	@Override
	public String toString() {
		return "DeviceMode["+getId()+"]";
	}

	@Override
	public void setActiveRFIDReadMode(RFIDMode mode) {
		// A null mode is ignored; only the mode's key is stored, so the active mode is whatever
		// modesByMode holds for that key.
		if (mode != null) {
			activeMode = mode.getMode();
		}
		
	}

	@Override
	public RFIDMode getActiveReadMode() {
		return modesByMode.get(activeMode);
	}
	
	/**
	 * Builds {"entries": {"entry": ...}}, adding one map per trigger with its event and action
	 * objects under the repeated key "entry".
	 */
	protected Map getActuatorConfMap() {
		Map m = new HashMap();
		for(ActionTrigger at: actionTriggers) {
			Map mm = new HashMap();
			mm.put("event", at.getEvent());
			mm.put("action", at.getAction());
			XMapUtil.addMultipleChild(m, "entry", mm);
		}
		Map ret = new HashMap(); 
		ret.put("entries", m);
		return ret;
	}
}
