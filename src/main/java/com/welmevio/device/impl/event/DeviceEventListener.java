/*
 * Turns device events into actuator action executions through two paths that share one way of
 * finding actions. notify takes a DeviceEvent, unpacks it into event messages and, for each inner
 * event, builds a map from each action to the event it should run with. The map is filled from the
 * device's mode-specific actuator conf, then its common conf, then the listener's own actuator
 * maps, and each entry goes to the global action executor. process takes single tag reads, maps
 * each to a reusable TAG_READ event for antennas 1 to 4 that carries a synthetic tag record, and
 * runs the actions found the same way. The action maps sit in three caches, which a change of
 * device (and, in notify, of device mode) or a reset() call clears.
 */
package com.welmevio.device.impl.event;

import com.welmevio.framework.impl.actuator.EventListenerSupport;
import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.actuator.ActuatorMultiAction;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.MultiEventBase;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXProcessor;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.InventoryCoreUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.collections.Object2ObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.log.ClassLog;

import org.agrona.collections.BiInt2ObjectMap;

/**
 * Reads step by step the event types and delegate the event to the action executor service.
 */
public class DeviceEventListener extends EventListenerSupport implements TagDataXProcessor {
    private static final ClassLog log = ClassLog.getClassLog("[DEVICE_ACTUATOR]");

    
    /**
     * One reusable TAG_READ event per antenna, created by getEvent on the first read from that
     * antenna and returned for every later read. Each keeps its own fixed synthetic tag data, and
     * only its device ID is ever refreshed.
     */
    private TagEventX tagReadEventAntenna1;
    private TagEventX tagReadEventAntenna2;
    private TagEventX tagReadEventAntenna3;
    private TagEventX tagReadEventAntenna4;
    
    /**
     * Keyed by the events getEvent returns, so it holds at most one entry per antenna event.
     * Cached maps are kept until reset() clears them or a read comes from a different device.
     */
    private Map<TagEventX, Map<ActuatorAction, ActuatorEvent>> actionsCache = new Object2ObjectHashMap(32, 0.67f);

    /**
     * Actions for non-tag events from notify, keyed by event type alone. It is cleared together
     * with tagEventActionsCache when the device or its mode changes, and by reset().
     */
    private Map<EventBaseType, Map<ActuatorAction, ActuatorEvent>> eventTypeActionsCache = new Object2ObjectHashMap(32, 0.67f);
    /**
     * Tag and alarm events from notify, keyed by (type ordinal, antenna). No device is in the key,
     * so notify clears this cache when the device or its mode changes.
     */
    private BiInt2ObjectMap<Map<ActuatorAction, ActuatorEvent>> tagEventActionsCache = new BiInt2ObjectMap<Map<ActuatorAction, ActuatorEvent>>(32, 0.67f); 
    /**
     * Device seen by the previous notify call. It is compared by reference, so a different Device
     * object for the same ID also clears the caches.
     */
    private Device lastDevice;
    /**
     * Mode of that device as of the previous notify call. It is compared with equals, and null
     * matches only null.
     */
    private Object lastDeviceMode;
    
    @Override
    public void onInit() {
        super.onInit();
        getConfigurationHelper();
    }
    
    /**
     * Scratch list reused by every notify call: it is cleared at the start and filled by
     * AdvanNetEventUtil.loadMessages, so its contents are valid only during one call.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * The event last returned by getEvent in process, or null when the read was dropped. notify's
     * parameter of the same name hides it.
     */
    TagEventX event;
    /* (non-Javadoc)
     * @see com.welmevio.framework.impl.actuator.EventListenerSupport#notify(com.welmevio.framework.spec.event.EventBase)
     */
    public void notify(EventBase event) {
        // Anything but a DeviceEvent is logged and dropped, so the casts below only ever see
        // device events.
        if (!(event instanceof DeviceEvent)) {
            log.warn("Unsupported event type: " + event);
            return;
        }
        DeviceEvent de = (DeviceEvent)event;
        DeviceID deviceID = de.getDeviceIdStatic();
        if (deviceID == null) {
            // With deviceID null, the throttle key is the string "DEV+null", so all such warnings
            // share one key with a 600000 ms (ten-minute) period.
            if (LogUtil.shouldLogWithTimeFrequency("DEV+" + deviceID, 600000)) {
                log.warn("No device defined in event: " + de);
            }
            return;
        }
        // The event's ID must resolve to a registered device. Otherwise nothing is loaded and no
        // cache is touched.
        Device d = DeviceUtil.getDeviceByID(deviceID);
        if (d == null) {
            if (LogUtil.shouldLogWithTimeFrequency("DEV2+" + deviceID, 600000)) {
                log.warn("No device defined in event: " + de);
            }
            return;
        }
        // The mode is read before any lookup, so a mode switch clears the cached actions before
        // this event is matched against the new mode's conf.
        Object mode = AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(d);
        // Only the two notify caches are cleared here. actionsCache, used by process, is cleared
        // by getEvent's own device check.
        if (d != lastDevice || (mode == null ? lastDeviceMode != null : !mode.equals(lastDeviceMode))) {
            eventTypeActionsCache.clear();
            tagEventActionsCache.clear();
            lastDevice = d;
            lastDeviceMode = mode;
        }
        // Start time for the slow-call log at the end; the same variable later holds the elapsed
        // time.
        long now = System.currentTimeMillis();
        messages.clear();
        try {
            // Each loaded message is cast to EventMessage and its event to DeviceEvent below.
            AdvanNetEventUtil.loadMessages(de, messages);
            for (Message m: messages) {
                EventMessage em = (EventMessage) m;
                DeviceEvent internalEvent = (DeviceEvent)em.getEvent();
                if (internalEvent instanceof TagEventX || internalEvent instanceof TagAlarmEvent) {
                    //for tag events the actions are cached by event type and antenna
                    int typeOrdinal = internalEvent.getType().getOrdinal();
                    // The antenna and the type ordinal together form the cache key, so, for
                    // example, a TAG_READ on antenna 2 and one on antenna 3 get separate entries.
                    int antenna = AdvanNetEventUtil.getAntenna(internalEvent);
                    Map<ActuatorAction, ActuatorEvent> actions =  tagEventActionsCache.get(typeOrdinal, antenna);
                    if (actions == null || actions.size() > 0) {
                        actions = new Object2ObjectHashMap(16, 0.67f);
                        // The mode-specific conf goes into the map first and the common conf
                        // second. When both list the same action, the event put by the common conf
                        // replaces the first as the value.
                        ActuatorConf conf = AdvanNetManager.getGlobal().getConfRuntime().getActuatorConf(d, AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(d));
                        // The outer event is passed as the EventBase, so a MultiEventBase wrapper
                        // decides whether bundled handling is used. internalEvent is the event
                        // matched against the conf.
                        loadActions(d, event, internalEvent, conf, actions);
                        conf = AdvanNetManager.getGlobal().getConfRuntime().getCommonActuatorConf(d);
                        loadActions(d, event, internalEvent, conf, actions);
                        // The rebuilt map replaces any earlier entry for this type and antenna.
                        tagEventActionsCache.put(typeOrdinal, antenna, actions);
                    }
                    if (actions.size() > 0) {
                        for (ActuatorAction action: actions.keySet()) {
                            // A multi action is not executed itself. Each member goes to the
                            // executor with the event stored for the multi action, so a
                            // DummyMultiAction holding A and B yields two execute calls with the
                            // same event.
                            if (action instanceof ActuatorMultiAction) {
                                ActuatorMultiAction ama = (ActuatorMultiAction)action;
                                ActuatorEvent e = actions.get(action);
                                for (ActuatorAction aa: ama.getActions()) {
                                    ActuatorManager.getGlobal().getActionExecutor().execute(aa, e);   
                                }
                            } else {
                                // Plain actions run with the event they were loaded for. For conf
                                // actions that is the internal event; for listener actuator maps
                                // in bundled mode it is the bundled event.
                                ActuatorManager.getGlobal().getActionExecutor().execute(action, actions.get(action));
                            }
                        }
                    }
                } else {
                    //for the rest of events the actions are cached by event type
                    Map<ActuatorAction, ActuatorEvent> actions = eventTypeActionsCache.get(internalEvent.getType());
                    // Same flow as the tag branch, but keyed only by event type, so the antenna
                    // does not split the entries.
                    if (actions == null || actions.size() > 0) {
                        actions = new Object2ObjectHashMap(16, 0.67f);
                        ActuatorConf conf = AdvanNetManager.getGlobal().getConfRuntime().getActuatorConf(d, AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(d));
                        loadActions(d, event, internalEvent, conf, actions);
                        conf = AdvanNetManager.getGlobal().getConfRuntime().getCommonActuatorConf(d);
                        loadActions(d, event, internalEvent, conf, actions);
                        eventTypeActionsCache.put(internalEvent.getType(), actions);
                    }
                    if (actions.size() > 0) {
                        for (ActuatorAction action: actions.keySet()) {
                            if (action instanceof ActuatorMultiAction) {
                                ActuatorMultiAction ama = (ActuatorMultiAction)action;
                                ActuatorEvent e = actions.get(action);
                                for (ActuatorAction aa: ama.getActions()) {
                                    ActuatorManager.getGlobal().getActionExecutor().execute(aa, e);   
                                }
                            } else {
                                ActuatorManager.getGlobal().getActionExecutor().execute(action, actions.get(action));
                            }
                        }
                    }
                }
            }
        } catch (MessageException e) {
            // A MessageException ends the processing of the remaining messages of this event. The
            // stack trace goes to standard error, not to the class log.
            e.printStackTrace();
        }
        // Elapsed time of the whole call. Only calls slower than 200 ms are logged: a 250 ms call
        // logs one info line, and a 150 ms call logs nothing.
        now = System.currentTimeMillis() - now;
        if (now > 200) {
            log.info("Event[" + event.getType() + "] processed in " + now + " ms");
        }
    }    
    
    private void manageConf(Device d, EventBase event, DeviceEvent de, ActuatorConf conf) {
        if (conf == null) {
            if (LogUtil.shouldLogWithTimeFrequency(d.getID() + ".No actuator defined", 18000000)) {
                log.info("Device[" + d.getID() + "] No actuator defined.");
            }
            return;
        } 
        
        try {
            if (event instanceof MultiEventBase) {
                MultiEventBase<ActuatorEvent> me = (MultiEventBase<ActuatorEvent>) event;
                if (conf != null) {
                    //since we don't have the event bundled and we only process the first event we consolidate
                    //all the actions related to the events bundled
                    DummyMultiAction ma = null; 
                    for (ActuatorEvent ae: me.getEvents()) {
                        List<ActuatorAction> actions = conf.getActionsForEvent(ae);
                        if (actions.size() > 0 && ma == null) {
                            ma = new DummyMultiAction();
                        }
                        int n =actions.size();
                        for (int i=0; i<n; i++) {
                            ma.addAction(actions.get(i));
                        }
                    }
                    //here we just create an artificial action to process the events as they were bundled.
                    if (ma != null) {
                        ActuatorManager.getGlobal().getActionExecutor().execute(ma, de);
                    }
                }
                for (ActuatorEvent ae: me.getEvents()) {
                    Collection<ActuatorMap> c = getActions(ae);
                    if (c != null && c.size() > 0) {
                        for (ActuatorMap am: c) {
                            ActuatorManager.getGlobal().getActionExecutor().execute(am.getAction(), ae);
                        }
                    }
                }
            } else {
                if (conf != null) {
                    List<ActuatorAction> actions = conf.getActionsForEvent(de);
                    int n =actions.size();
                    for (int i=0; i<n; i++) {
                        ActuatorAction action = actions.get(i);
                        ActuatorManager.getGlobal().getActionExecutor().execute(action, de);
                    }
                }
                Collection<ActuatorMap> c = getActions(event);
                if (c != null && c.size() > 0) {
                    for (ActuatorMap am: c) {
                        ActuatorManager.getGlobal().getActionExecutor().execute(am.getAction(), (ActuatorEvent)event);
                    }
                }
            }
        } catch (Exception e) {
            if (LogUtil.shouldLogWithTimeFrequency("" + (this.getClass().hashCode() + e.getMessage().hashCode()), 600000)) {
                log.error("Error managing event: " + event, e);
            }
        }

        
    }
    
    /**
     * Fills actionsMap with action-to-event pairs for one conf without running anything; callers
     * call it twice on the same map and then cache and execute the result. Keys are actions, so an
     * action found twice keeps only the last event put. The listener's own actuator maps are added
     * on each call that has a conf.
     */
    private void loadActions(Device d, EventBase event, DeviceEvent de, ActuatorConf conf, Map<ActuatorAction, ActuatorEvent> actionsMap) {
        // A null conf is logged under a per-device key with an 18000000 ms (five-hour) period and
        // skips this call entirely, including the listener's actuator maps. The other call can
        // still add entries.
        if (conf == null) {
            if (LogUtil.shouldLogWithTimeFrequency(d.getID() + ".No actuator defined", 18000000)) {
                log.info("Device[" + d.getID() + "] No actuator defined.");
            }
            return;
        } 
        
        try {
            // For bundled events, the conf actions of every bundled event are merged into one
            // DummyMultiAction stored against de. For example, X with {A,B} and Y with {B,C} give
            // one multi action holding {A,B,C}.
            if (event instanceof MultiEventBase) {
                MultiEventBase<ActuatorEvent> me = (MultiEventBase<ActuatorEvent>) event;
                if (conf != null) {
                    //since we don't have the event bundled and we only process the first event we consolidate
                    //all the actions related to the events bundled
                    DummyMultiAction ma = null; 
                    for (ActuatorEvent ae: me.getEvents()) {
                        Collection<ActuatorAction> actions = conf.getActionsForEvent(ae);
                        // The multi action is created only once some event has at least one
                        // action. If no bundled event has conf actions, nothing is put, and the
                        // empty loop below never touches ma.
                        if (actions.size() > 0 && ma == null) {
                            ma = new DummyMultiAction();
                        }
                        for (ActuatorAction action: actions) {
                            ma.addAction(action);
                        }
                    }
                    //here we just create an artificial action to process the events as they were bundled.
                    if (ma != null) {
                        // A new DummyMultiAction has identity equality, so it never replaces
                        // another key, and each rebuild of a map puts a new multi action object.
                        actionsMap.put(ma, de);
                    }
                }
                // Listener actuator maps are matched per bundled event and stored with that
                // bundled event, not with de.
                for (ActuatorEvent ae: me.getEvents()) {
                    Collection<ActuatorMap> c = getActions(ae);
                    if (c != null && c.size() > 0) {
                        for (ActuatorMap am: c) {
                            actionsMap.put(am.getAction(), ae);
                        }
                    }
                }
            } else {
                if (conf != null) {
                    // For a single event, each conf action for de is stored against de.
                    Collection<ActuatorAction> actions = conf.getActionsForEvent(de);
                    for (ActuatorAction action: actions) {
                        actionsMap.put(action, de);
                    }
                }
                Collection<ActuatorMap> c = getActions(event);
                if (c != null && c.size() > 0) {
                    for (ActuatorMap am: c) {
                        // Any exception in this method is caught below, and the map keeps the
                        // entries put before the failure.
                        actionsMap.put(am.getAction(), (ActuatorEvent)event);
                    }
                }
            }
        } catch (Exception e) {
            // The key is built from the class hash followed by the exception message, with a
            // 600000 ms period. A null message becomes the text "null" in the key.
            if (LogUtil.shouldLogWithTimeFrequency("" + (this.getClass().hashCode() + e.getMessage()), 600000)) {
                log.error("Error managing event: " + event, e);
            }
        }

        
    }    
    
    /**
     * Matches the inherited actuators against an event. A map whose event type equals the event's
     * type is taken whole, and any other map contributes what InventoryCoreUtil.getActionsForEvent
     * returns for it. A new list is built on each call when actuators exist.
     */
    @Override
    protected Collection<ActuatorMap> getActions(EventBase eb) {
        //if we don't have actions defined we return an inmutable map (no object creation => no GC)
        if (actuators.size() == 0) {
            // The shared Collections.EMPTY_LIST is immutable, so callers must not add to the
            // result.
            return Collections.EMPTY_LIST;
        }
        Collection<ActuatorMap> c = new ArrayList<ActuatorMap>();
        for (ActuatorMap am: actuators) {
            if (am.getEventType().equals(eb.getType())) {
                c.add(am);
            } else {
                c.addAll(InventoryCoreUtil.getActionsForEvent(am, eb));
            }
        }
        return c;
    }
    /**
     * Runtime-only multi action that groups the conf actions of bundled events inside the action
     * maps. It does not override equals or hashCode, so two instances are never equal.
     */
    private static class DummyMultiAction implements ActuatorMultiAction {
        /**
         * A HashSet, so an action listed by several bundled events is held once, and iteration
         * order is not insertion order.
         */
        private Set<ActuatorAction> actions = new HashSet<ActuatorAction>();
        public void addAction(ActuatorAction action) {
            actions.add(action);
        }

        @Override
        public Set<ActuatorAction> getActions() {
            return actions;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ActionFuture execute(ActuatorEvent event) {
                // Runs every member in the calling thread, one after another, with the same event.
                // An exception from one member stops the rest, and null is returned instead of a
                // future.
                for (ActuatorAction action: actions) {
                    action.execute(event);
                }
            return null;
        }

        @Override
        public long getExpectedDuration() {
            // Reports the longest member duration, not the sum: members of 100 and 250 ms give
            // 250, and an empty set gives 0.
            long duration = 0;
            for (ActuatorAction action: actions) {
                long d = action.getExpectedDuration();
                if (d > duration) {
                    duration = d; 
                }
            }
            return duration;
        }

        @SuppressWarnings("unchecked")
        @Override
        public long getRunningContext(ActuatorEvent event) {
            // The identity hash sits in the low part and the event type's hash is shifted into the
            // upper 32 bits. For example, hashCode 5 and type hash 1 give 5 + 4294967296 =
            // 4294967301, so one multi action gets a different context per event type.
            return this.hashCode() + ((long)event.getType().hashCode() << 32);
        }
        @Override
        public void stop() {
            
        }

        @Override
        public boolean isCompatible(EventBaseType type) {
            return true;
        }
        
        /**
         * Every instance reports this same ID.
         */
        public String getID() {
            //actions should behave as devices when a request to load or modify a conf is performed.
            return "RUNTIME_MULTI_ACTION";
        }

        @Override
        public Map toXMap() {
            // Serialization and hidden attributes are not supported; each of these methods throws
            // RuntimeException.
            throw new RuntimeException("NOT_IMPLEMENTED");
        }

        @Override
        public void fromXMap(Map m) throws InvalidFormatException {
            throw new RuntimeException("NOT_IMPLEMENTED");
        }

        public void addHiddenAttribute(String att) {
            throw new RuntimeException("NOT_IMPLEMENTED");
        }

        public void addHiddenAttributes(Collection<String> atts) {
            throw new RuntimeException("NOT_IMPLEMENTED");
        }

        @Override
        public void verify(Map xmap, Map<String, Object> ctx) throws ActuatorException {
            // Verifies each member with the same map and context. The first member that throws
            // ActuatorException ends verification.
            for (ActuatorAction action: actions) {
                action.verify(xmap, ctx);
            }
        }

        @Override
        public String toString() {
            return "MultiAction: " + actions;
        }
    }


    /**
     * The listener exposes no serialized form: toXMap returns null and the conf hooks below do
     * nothing.
     */
    public Map toXMap() {
        return null;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
    }

    public void addHiddenAttribute(String att) {
    }

    public void addHiddenAttributes(Collection<String> atts) {
    }

    /**
     * Maps a single tag read to its antenna's reusable event. Antennas outside 1..4 give null and
     * are ignored, as is the null the tag engine hands on when idle.
     */
    @Override
    public void process(TagDataX tag) {
        // The chosen event is also kept in the event field.
        event = tag != null ? getEvent(tag) : null;
        if (event == null) {
            return;
        }
        Map<ActuatorAction, ActuatorEvent> actions =  actionsCache.get(event);
        if (actions == null) {
            actions = new Object2ObjectHashMap(16, 0.67f);
            DeviceID id = tag.getDeviceID();
            Device d = DeviceUtil.getDeviceByID(id); 
            // An unknown device returns before anything is cached, so the lookup is retried on
            // every later read from that antenna.
            if (d == null) {
                if (LogUtil.shouldLogWithTimeFrequency("DEV2+" + id, 600000)) {
                    log.warn("No device defined in tag: " + tag);
                }
                return;
            }
            ActuatorConf conf = AdvanNetManager.getGlobal().getConfRuntime().getActuatorConf(d, AdvanNetManager.getGlobal().getConfRuntime().getDeviceMode(d));
            // The event is both the event tested for bundling and the event matched against the
            // conf.
            loadActions(d, event, event, conf, actions);
            // The device is looked up again by ID for the common conf, which is added after the
            // mode conf.
            conf = AdvanNetManager.getGlobal().getConfRuntime().getCommonActuatorConf(DeviceUtil.getDeviceByID(id));
            loadActions(d, event, event, conf, actions);
            actionsCache.put(event, actions);
        }
        if (actions.size() > 0) {
            for (ActuatorAction action: actions.keySet()) {
                // Multi actions go to the executor whole here, whereas notify runs their members
                // one by one.
                ActuatorManager.getGlobal().getActionExecutor().execute(action, actions.get(action));   
            }
        }
        
    }
    /**
     * Bytes of the device ID that the per-antenna events were last bound to. It starts empty and
     * is replaced by a copy of a tag's ID whenever the IDs differ.
     */
    byte[] deviceID = new byte[0];
    /**
     * One flag per antenna 1 to 4, at index antenna-1. All are set when the device changes, and
     * each is cleared once that antenna's event takes the new ID, so events are rebound on their
     * next read.
     */
    boolean[] updateDevice = new boolean[4]; //should be looked up by number of antennas.
    
    private TagEventX getEvent(TagDataX tag) {
        byte antenna = tag.getAntenna();
        // The device check runs before the antenna check, so even a read on an unsupported antenna
        // switches the stored device and clears actionsCache.
        if (!tag.getDeviceID().compare(deviceID, 0)) {
            Arrays.fill(updateDevice, true);
            actionsCache.clear();
            deviceID = new byte[tag.getDeviceID().getLength()];
            tag.getDeviceID().toByteArray(deviceID);
        }
        // Antennas 1 to 4 each select their own event; the branches differ only in the field and
        // the flag index.
        if (antenna == 1) {
            if (tagReadEventAntenna1 == null) {
                // Created once per antenna through the event management and given a synthetic tag
                // record whose antenna byte is that antenna. The incoming tag's own data is never
                // copied into the event.
                tagReadEventAntenna1 = (TagEventX)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_READ);
                tagReadEventAntenna1.setTagDataX(getTagDataX(1));
            }
            // On the first read after a device change, this binds the event to the tag's device
            // ID; later reads from the same device skip it.
            if (updateDevice[0]) {
                updateDevice[0] = false;
                tagReadEventAntenna1.setDeviceId(tag.getDeviceID());
            }
            return tagReadEventAntenna1;
        } else if (antenna == 2) {
            if (tagReadEventAntenna2 == null) {
                tagReadEventAntenna2 = (TagEventX)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_READ);
                tagReadEventAntenna2.setTagDataX(getTagDataX(2));
            }
            if (updateDevice[1]) {
                updateDevice[1] = false;
                tagReadEventAntenna2.setDeviceId(tag.getDeviceID());
            }

            return tagReadEventAntenna2;
        } else if (antenna == 3) {
            if (tagReadEventAntenna3 == null) {
                tagReadEventAntenna3 = (TagEventX)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_READ);
                tagReadEventAntenna3.setTagDataX(getTagDataX(3));
            }
            if (updateDevice[2]) {
                updateDevice[2] = false;
                tagReadEventAntenna3.setDeviceId(tag.getDeviceID());
            }
            return tagReadEventAntenna3;
        } else if (antenna == 4) {
            if (tagReadEventAntenna4 == null) {
                tagReadEventAntenna4 = (TagEventX)AdvanNetManager.getGlobal().getEventManagement().createEvent(TagEventX.class, DeviceEvent.EventType.TAG_READ);
                tagReadEventAntenna4.setTagDataX(getTagDataX(4));
            }
            if (updateDevice[3]) {
                updateDevice[3] = false;
                tagReadEventAntenna4.setDeviceId(tag.getDeviceID());
            }
            return tagReadEventAntenna4;
        }
        // Any other antenna value, such as 0 or 5, yields null, and process drops the read.
        return null;
    }

    /**
     * There is no buffered state, so synch and flushBuffers do nothing.
     */
    public void synch() {
        
    }
    /**
     * Fixed 12-byte EPC copied into every synthetic tag record. It is static, so a change to it
     * affects every record built afterwards.
     */
    static byte[] epc = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };

    /**
     * Builds the template tag record for one antenna in a 128-byte buffer and parses it with
     * DefaultTagDataX.load. Offsets are 16*row + column; for example, the EPC length goes to 16*1
     * + 10 = 26 and the EPC bytes to 28 through 39.
     */
    private static TagDataX getTagDataX(int antenna) {
        byte[] data = new byte[128]; //enough space for the tag header.
        DefaultTagDataX tagdatax = new DefaultTagDataX();
        // The timestamp is the time the template is built, and it stays fixed for the life of that
        // antenna's event.
        ByteUtil.setLong(data, System.currentTimeMillis(), 16*0); //stamp
        ByteUtil.setShort(data, (short)1, 16*0 + 8); //stamp
        
        ByteUtil.setShort(data, (short)-60, 16*0 + 10); //sys_rssi
        ByteUtil.setShort(data, (short)124, 16*0 + 12); //eng_rssi
        //force the antenna 
        ByteUtil.setByte(data, (byte)antenna, 16*0 + 14); //antenna
        ByteUtil.setByte(data, (byte)0, 16*0 + 15); //benign
        ByteUtil.setByte(data, (byte)0, 16*0 + 16); //reserved
        ByteUtil.setInt(data, 0, 16*0 + 17); //reserved2
        ByteUtil.setByte(data, (byte)1, 16*0 + 25); //flow
        // The EPC length, 12 here, is written as a short right before the EPC bytes.
        ByteUtil.setShort(data, (short)epc.length, 16*1 + 10); //epc lenght
        System.arraycopy(epc, 0, data, 16*1 + 12, epc.length);

        try {
            tagdatax.load(data, 0);
        } catch (TagDataException e) {
            e.printStackTrace();
        }
        return tagdatax;
    }

    /**
     * Clears all three action caches, so the next event reloads actions from the current conf.
     * They are also cleared when the device (or, in notify, its mode) changes.
     */
    public void reset() {
        actionsCache.clear();
        eventTypeActionsCache.clear();
        tagEventActionsCache.clear();
    }

    public void flushBuffers() {
        
    }
    
}
