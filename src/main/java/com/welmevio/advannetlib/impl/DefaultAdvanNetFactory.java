/*
 * Builds the library's objects: device actions, events, RFID modes, action triggers, system and
 * device modes, and antennas. Each is built either from an XML-derived map or from a type value.
 * The map variants read a key ("id", "type" or "name") to choose the concrete type, create an
 * empty instance, and then let it fill itself through fromXMap. Events are created through the
 * global EventManager's event management. The server instance held here is passed only to RFID
 * modes.
 */
package com.welmevio.advannetlib.impl;

import com.welmevio.advannetlib.impl.conf.RFIDModeSupport;
import com.welmevio.advannetlib.impl.device.DefaultDevice;
import com.welmevio.advannetlib.impl.device.DefaultDeviceMode;
import com.welmevio.advannetlib.impl.device.DefaultSystemMode;
import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetFactory;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.conf.ActionTrigger;
import com.welmevio.advannetlib.spec.conf.DeviceMode;
import com.welmevio.advannetlib.spec.conf.RFIDMode;
import com.welmevio.advannetlib.spec.conf.SystemMode;
import com.welmevio.advannetlib.spec.device.BuzzerAction;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceAction;
import com.welmevio.advannetlib.spec.device.GPOAction;
import com.welmevio.advannetlib.spec.device.GPOMultiAction;
import com.welmevio.advannetlib.spec.device.SpeakerAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.impl.model.DefaultAntenna;
import com.welmevio.impl.model.DefaultAntennaConf;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.op.Op;

import java.math.BigDecimal;
import java.util.Map;

import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultAdvanNetFactory implements AdvanNetFactory{
    private static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");

    /**
     * This instance is handed only to RFIDModeSupport in createRFIDReadMode.
     */
    private AdvanNetServerInstance instance;
    
    protected DefaultAdvanNetFactory(AdvanNetServerInstance instance) {
        this.instance = instance;
    }
    
    @Override
    public DeviceAction createAction(Map xmap) throws AdvanNetLibException {

        DeviceAction action = null;
        // The action type is read from the map's "id" key.
        DeviceAction.ActionType type = XMLMarshallableUtil.getEnum(xmap, "id", DeviceAction.ActionType.class);

        // A missing or unrecognised id fails with a FORMAT error before any action is built.
        if (type == null) {
            throw new AdvanNetLibException(AdvanNetConstants.ERROR.FORMAT);
        }
        action = createAction(type);
        // createAction(type) returns a fresh action with no Op, and the remaining fields come from
        // the map.
        action.fromXMap(xmap);
        return action;
    }
    
    public DeviceAction createAction(DeviceAction.ActionType type) throws AdvanNetLibException {
        return createAction(type, null);
    }
    
    /**
     * Maps each of the four supported action types to its class. Any other type, including null,
     * throws ACTION_TYPE_UNKNOWN because equals is called on the constants. The Op is set only
     * when one is given, leaving the action's own default otherwise.
     */
    public DeviceAction createAction(DeviceAction.ActionType type, Op actionOp) throws AdvanNetLibException{
        DeviceAction action = null;
        if (DeviceAction.ActionType.GPO_ACTION.equals(type)) {
            action = new GPOAction();
        } else if (DeviceAction.ActionType.MULTI_GPO_ACTION.equals(type)) {
            action = new GPOMultiAction();
        } else if (DeviceAction.ActionType.BUZZER_ACTION.equals(type)) {
            action = new BuzzerAction();
        } else if (DeviceAction.ActionType.SPEAKER_ACTION.equals(type)){
            action = new SpeakerAction();
        } else {
            throw new AdvanNetLibException(AdvanNetConstants.ERROR.ACTION_TYPE_UNKNOWN);
        }
        if (actionOp != null){
            action.setOp(actionOp);
        }
        return action;
    }

    @Override
    public ActuatorEvent createEvent(Map xmap) throws AdvanNetLibException{
        
        // The one "type" value is tried against three enum families in turn: device events, then
        // AdvanNet events, then system events. The first family that recognises it wins. For
        // example, a "type" of SENSOR parses as DeviceEvent.EventType.SENSOR and yields a
        // SensorEvent filled from the map.
        DeviceEvent.EventType type = XMLMarshallableUtil.getEnum(xmap, "type", DeviceEvent.EventType.class);
        if (type != null){
            return getDeviceEvent(type, xmap);
        }
        
        AdvanNetEvent.AdvanNetEventType type2 = XMLMarshallableUtil.getEnum(xmap, "type", AdvanNetEvent.AdvanNetEventType.class);
        if (type2 != null){
            return getAdvanNetEvent(type2, xmap);
        }
        
        SystemEvent.SystemEventType type3 = XMLMarshallableUtil.getEnum(xmap, "type", SystemEvent.SystemEventType.class);
        if (type3 != null){
            return getSystemEvent(type3, xmap);
        }
        
        // Reached only when none of the three enums recognises the value.
        throw new AdvanNetLibException(AdvanNetConstants.ERROR.EVENT_TYPE_UNKNOWN);
    }

    /**
     * Same dispatch as the map version, but chosen by the runtime class of the type. The returned
     * event is left unfilled because no map is passed.
     */
    public ActuatorEvent createEvent(EventBaseType type) throws AdvanNetLibException{
        if (type instanceof DeviceEvent.EventType){
            return getDeviceEvent((DeviceEvent.EventType) type, null);
        } else if (type instanceof AdvanNetEvent.AdvanNetEventType){
            return getAdvanNetEvent((AdvanNetEvent.AdvanNetEventType) type, null);
        } else if (type instanceof SystemEvent.SystemEventType){
            return getSystemEvent((SystemEvent.SystemEventType) type, null);
        } else {
            throw new AdvanNetLibException(AdvanNetConstants.ERROR.EVENT_TYPE_UNKNOWN);
        }
    }
    
    /**
     * Creates the event through the global event management and applies the map only when one is
     * given.
     */
    private SystemEvent getSystemEvent(SystemEvent.SystemEventType type, Map xmap) {
        SystemEvent event = (SystemEvent) EventManager.getGlobal().getEventManagement().createEvent(SystemEvent.class, type);
        if (xmap != null){
            event.fromXMap(xmap);
        }
        return event;
    }

    private AdvanNetEvent getAdvanNetEvent(AdvanNetEvent.AdvanNetEventType type, Map xmap) {
        AdvanNetEvent event = (AdvanNetEvent) EventManager.getGlobal().getEventManagement().createEvent(AdvanNetEvent.class, type);
        if (xmap != null){
            event.fromXMap(xmap);
        }
        return event;
    }

    /**
     * GPI, SENSOR and TAG_READ are created as their specific event classes, and every other device
     * event type as a plain DeviceEvent. Each cast assumes the event management returns an
     * instance of the requested class.
     */
    private DeviceEvent getDeviceEvent(DeviceEvent.EventType type, Map xmap) {
        DeviceEvent event = null;
        if (DeviceEvent.EventType.GPI.equals(type)){
            event = ((GPIEvent) EventManager.getGlobal().getEventManagement()
                    .createEvent(GPIEvent.class, type));
        } else if (DeviceEvent.EventType.SENSOR.equals(type)){
            event = ((SensorEvent) EventManager.getGlobal().getEventManagement()
                    .createEvent(SensorEvent.class, type));
        } else if (DeviceEvent.EventType.TAG_READ.equals(type)){
            event = ((TagEventX) EventManager.getGlobal().getEventManagement()
                    .createEvent(TagEventX.class, type));
        } else {
            event = (DeviceEvent) EventManager.getGlobal().getEventManagement().createEvent(DeviceEvent.class, type);
        }
        if (xmap != null){
            event.fromXMap(xmap);
        }
        return event;
    }
    
    @Override
    public RFIDMode createRFIDReadMode(DeviceMode deviceMode, Map xmap) {
        // The RFID operation mode is read from the map's "name" key.
        RFIDOperationMode mode = XMLMarshallableUtil.getEnum(xmap, "name", RFIDOperationMode.class);  
        // An unknown mode name is logged and returns null instead of throwing, so callers must
        // check for null.
        if (mode == null){
            log.warn("Received unknown RFIDMode mode type: " + XMLMarshallableUtil.getString(xmap, "name"));
            log.warn("Perhaps there is a mismatch between AdvanNet and AdvanNetLib versions");
            return null;
        }
        RFIDModeSupport rMode = new RFIDModeSupport(instance, deviceMode, mode);
        return rMode;
    }
    
    @Override
    public ActionTrigger createActionTrigger(final ActuatorEvent event, final DeviceAction action){
        // The trigger simply returns the event and action it was created with.
        return new ActionTrigger(){
            @Override
            public ActuatorEvent getEvent() {
                return event;
            }

            @Override
            public DeviceAction getAction() {
                return action;
            }
            
        };
    }
    
    public ActionTrigger createActionTrigger(EventBaseType eventType, final DeviceAction action) throws AdvanNetLibException{
        // The event is built from its type with no map. An AdvanNetLibException for an unknown
        // type propagates before any trigger is made.
        final ActuatorEvent event = createEvent(eventType);
        return new ActionTrigger(){
            @Override
            public ActuatorEvent getEvent() {
                return event;
            }

            @Override
            public DeviceAction getAction() {
                return action;
            }
            
        };
    }
    
    @Override
    public SystemMode createSystemMode(Device device, Map m) throws AdvanNetLibException {
        // The cast requires a DefaultDevice, and any other Device implementation fails with
        // ClassCastException. The mode is then filled from the map.
        DefaultSystemMode mode = new DefaultSystemMode((DefaultDevice) device);
        mode.fromXMap(m);
        return mode;
    }

    @Override
    public DeviceMode createDeviceMode(SystemMode mode, Map devMap) throws AdvanNetLibException {
        // The cast requires a DefaultSystemMode, so device modes can only hang off modes built by
        // this factory.
        DefaultDeviceMode ddm = new DefaultDeviceMode((DefaultSystemMode) mode);
        ddm.fromXMap(devMap);
        return ddm;
    }
    
    //Some util methods
    public Antenna createAntenna(Device device, int readerPort, int mux1Port, int mux2Port) {
         // Uses defaults of direction 0, a new Location and a null rfPower.
         return createAntenna(device, readerPort, mux1Port, mux2Port, 0, new Location(), null);
    }
    
    public Antenna createAntenna(Device device, int readerPort, int mux1Port, int mux2Port, int direction, Location location, BigDecimal rfPower) {
        // Only rfPower comes from the caller; the other two conf arguments are fixed at null and
        // -1.
        DefaultAntennaConf conf = new DefaultAntennaConf(rfPower, null, -1);
        return new DefaultAntenna(device, readerPort, mux1Port, mux2Port, direction, location, conf);
    }
    
    @Override
    public Antenna createAntenna(Device device, Map xmap) throws AdvanNetLibException {
        // The controller comes from the device argument and is set before fromXMap fills the rest
        // from the map.
        DefaultAntenna antenna = new DefaultAntenna();
        antenna.setController(device);
        antenna.fromXMap(xmap);
        return antenna;
    }
}
