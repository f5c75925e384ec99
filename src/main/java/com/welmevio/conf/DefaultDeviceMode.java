/*
 * Describes one device mode, loaded from configuration in onInit: an id, a set of allowed values,
 * a list of RFID read modes, actuator maps and a read trigger. Read modes and actuators are built
 * from their config maps through the global ClassFactoryManager. An entry that fails to build is
 * logged or printed and skipped, so one bad entry does not stop the rest. The allowed-values set
 * filters the events and actions that the global managers report as available. toXMap computes
 * those lists anew on each call, so onInit must run before the getters or export return anything
 * useful.
 */
package com.welmevio.conf;

import com.welmevio.framework.spec.AllowedValues;
import com.welmevio.framework.spec.AllowedValuesSet;
import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.ReadTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultDeviceMode extends InitializableBase implements DeviceMode {

    private static final ClassLog log = ClassLog.getClassLog("[CONF_MANAGEMENT]");

    private String id;

    private AllowedValuesSet allowedValuesSet;

    private List<ActuatorMap> actuators = new ArrayList<ActuatorMap>();

    private LinkedList<RFIDReadMode> readModes = new LinkedList<RFIDReadMode>();

    private RFIDReadMode defaultReadMode;

    private ReadTrigger readTrigger;

    private Collection<String> atts = new ArrayList<String>();

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        id = ch.getString("id");
        allowedValuesSet = (AllowedValuesSet) ch.getObject("options");

        // The helper receives four container names and four matching element names, paired by
        // position.
        List<Map<String, Object>> l = ch.getList(new String[] { "readModes", "xreadModes",
                "yreadModes", "zreadModes" }, new String[] { "readMode", "xreadMode", "yreadMode",
                "zreadMode" });

        if (l != null) {
            for (Map<String, Object> m : l) {

                try {
                    RFIDReadMode rm = (RFIDReadMode) ClassFactoryManager.getGlobal().getInstance(m);
                    // A read mode that the factory cannot build, either as null or by throwing, is
                    // dropped and the loop continues with the next entry.
                    if (rm == null) {
                        log.error("Error loading ReadMode: " + m);
                        continue;
                    }

                    // A mode flagged default=true becomes defaultReadMode and is moved to the
                    // front. If several are flagged, the last one wins. For example, A(default),
                    // B, C(default) gives the list [C, A, B] with C as the default.
                    if (ObjectHelper.getBoolean("default", m, false)) {
                        defaultReadMode = rm;
                        readModes.addFirst(rm);
                    } else {
                        readModes.add(rm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        l = ch.getList(new String[] { "actuators", "xactuators", "yactuators", "zactuators" },
                new String[] { "actuator", "xactuator", "yactuator", "zactuator" });
        if (l != null) {
            for (Map<String, Object> m : l) {
                try {
                    // An actuator that throws while being built is skipped. The remaining
                    // actuators keep their configured order.
                    actuators.add((ActuatorMap) ClassFactoryManager.getGlobal().getInstance(m));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Read Trigger......
        this.readTrigger = (ReadTrigger) ch.getObject("readTrigger");
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceMode#getID()
     */
    public String getID() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceMode#getAllowedObjects(java.lang.Class)
     */
    public AllowedValues getAllowedObjects(Class<? extends Identifiable> classname) {
        // Returns null when no "options" object was configured.
        return allowedValuesSet != null ? allowedValuesSet.getAllowedObjects(classname) : null;
    }

    /* (non-Javadoc)
     * @see com.welmevio.spec.conf.DeviceMode#getReadModes()
     */
    public List<RFIDReadMode> getReadModes() {
        // The wrapper is a live view over readModes, so callers see and can change the mode's own
        // list. Only access made through this wrapper is synchronized.
        return Collections.synchronizedList(readModes);
    }

    public ActuatorConf getDefaultActuatorConf(Device d) {
        // The unmodifiable view stops the returned ActuatorConf from adding or removing actuators,
        // but it still reflects any later changes to this list.
        return new DefaultConfRuntime.DummyActuatorMap(Collections.unmodifiableList(actuators), d);
    }

    /**
     * Keeps each event type whose string form is in the allowed values for ActuatorEvent. Each
     * kept event is instantiated through the event management from the class name the event
     * manager maps to that type. Any exception stops the loop, and the events collected up to that
     * point are returned.
     */
    public Collection<ActuatorEvent> getAvailableEvents() {
        Collection<ActuatorEvent> ret = new ArrayList<ActuatorEvent>();
        Map<EventBaseType, String> m = EventManager.getGlobal().getEventManagement()
                .getAvailableEvents();
        try {
            AllowedValues obj = this.getAllowedObjects((Class<? extends Identifiable>) Class
                    .forName("com.welmevio.framework.spec.actuator.ActuatorEvent"));
            Iterator<EventBaseType> it = m.keySet().iterator();
            while (it.hasNext()) {
                EventBaseType type = it.next();
                if (obj.getAllowed().contains(type.toString())) {
                    ActuatorEvent ae = (ActuatorEvent) AdvanNetManager.getGlobal()
                            .getEventManagement()
                            .createEvent(Class.forName(m.get(type)), type);
                    ret.add(ae);
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public Collection<ActuatorAction> getAvailableActions() {
        // Works in two phases: first it filters the action names by the allowed values for
        // ActuatorAction, then it instantiates each kept name through the class factory. With no
        // allowed values configured (obj null), nothing passes the filter and the result is empty.
        Collection<String> ret = new ArrayList<String>();
        Collection<String> actions = ActuatorManager.getGlobal().getManagement()
                .getAvailableActions();
        try {
            AllowedValues obj = this
                    .getAllowedObjects((Class<? extends Identifiable>) Class
                            .forName("com.welmevio.framework.spec.actuator.ActuatorAction"));
            Iterator<String> it = actions.iterator();
            while (it.hasNext()) {
                String value = it.next().toString();
                if (obj != null && obj.getAllowed().contains(value)) {
                    ret.add(value);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Collection<ActuatorAction> c = new ArrayList<ActuatorAction>();

        for (String s : ret) {
            c.add((ActuatorAction) ClassFactoryManager.getGlobal().getInstance(s));
        }

        return c;
    }

    public Map toXMap() {
        Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "id", id);

        // When there is no default read mode, an empty string is written so the key is always
        // present in the output.
        if (!ObjectHelper.isVoid(defaultReadMode)) {
            XMLMarshallableUtil.setEnum(m, "defaultReadMode", defaultReadMode.getMode());
        } else {
            XMLMarshallableUtil.setString(m, "defaultReadMode", "");
        }

        XMLMarshallableUtil.setMapOfMarshallables(m, "readModes", "readMode", readModes);
        XMLMarshallableUtil.setMapOfMarshallables(m, "actuators", "actuator", actuators);
        // Available events and actions are computed at call time from the global managers, so two
        // exports can differ if that global state changes in between.
        XMLMarshallableUtil.setMapOfMarshallables(m, "availableEvents", "availableEvent",
                getAvailableEvents());
        XMLMarshallableUtil.setMapOfMarshallables(m, "availableActions", "availableAction",
                getAvailableActions());
        XMLMarshallableUtil.setObject(m, "trigger", this.readTrigger);
        return m;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void addHiddenAttribute(String att) {
        atts.add(att);
    }

    public void addHiddenAttributes(Collection<String> atts) {
        this.atts.addAll(atts);
    }

    public RFIDReadMode getDefaultReadMode() {
        // Without a flagged default, this falls back to the first configured read mode, or null
        // when there are none.
        if (defaultReadMode != null) {
            return defaultReadMode;
        }

        if (readModes.size() > 0) {
            return readModes.get(0);
        }
        return null;
    }

    public ReadTrigger getReadTrigger() {
        return readTrigger;
    }
}
