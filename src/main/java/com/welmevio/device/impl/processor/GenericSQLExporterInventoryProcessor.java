/*
 * Places a configurable engine processor in front of the slave chain. onInit builds the engine
 * from the "engine" config map and reads a table of sendable event classes and types. When
 * enabled, process and synchProcess hand each inventory to the engine first and then to the slave.
 * Device events always go to the slave through the parent class, and go to the engine only when
 * AdvanNetEventUtil.isSendable accepts them against that table. toXMap and fromXMap store the
 * engine next to the base settings under "engine".
 */
package com.welmevio.device.impl.processor;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.util.AdvanNetEventUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The <code>GenericSQLExporterInventoryProcessor</code> class.
 *
 */
public class GenericSQLExporterInventoryProcessor extends SlaveInventoryProcessor implements EventListener {
    /**
     * The engine
     */
    private InventoryProcessor engine;

    /**
     * Sendable event types, by event class
     */
    private Map<Class, Collection<String>> eventTypes = new HashMap<Class, Collection<String>>();

    /**
     * Discarded message
     */
    private Set<String> blockedMessageTypes;

    @Override
    @SuppressWarnings("unchecked")
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        Map engineMap = ch.getMap("engine");
        if (engineMap != null) {
            // This processor's enabled flag is written into the engine's config map as a string
            // before the engine is built, so the engine starts in the same on/off state.
            engineMap.put("enabled", Boolean.toString(enabled));
            engine = (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance(
                    engineMap);
        }

        // Entries may sit under any of four alternative list and element names. Each entry gives
        // an event class name and a comma-separated list of event types.
        List<Map> l = ch.getList(new String[] { "sendableEvents",
                "xsendableEvents", "ysendableEvents", "zsendableEvents" },
                new String[] { "sendableEvent", "xsendableEvent",
                        "ysendableEvent", "zsendableEvent" });
        if (l != null) {
            for (Map m : l) {
                try {
                    String eventTypeClass = (String) m.get("eventTypeClass");
                    // An unknown or missing class name throws here and is caught below, so one bad
                    // entry is logged and skipped while the remaining entries still load.
                    Class clazz = Class.forName(eventTypeClass);
                    String eventType = (String) m.get("eventType");
                    List<String> list = StringUtil.toList(eventType, ",");
                    // A null result from toList becomes an empty list, so the table never holds
                    // null values. A class listed twice keeps only its later entry.
                    eventTypes.put(clazz, list != null ? list : Collections.EMPTY_LIST);
                } catch (Exception e) {
                    log.error("AdvanNetLibEventListener.onInit() error adding sendable events for class: "
                            + m.get("eventTypeClass") + ". Error message: " + e.getMessage()); //$NON-NLS-1$
                    if (log.isDebugEnabled())
                        log.debug("", e); //$NON-NLS-1$
                }
            }
        }

        String s = ch.getString("blockedMessages");
        // A void setting leaves an empty set, so the field is never null after onInit.
        if (!ObjectHelper.isVoid(s)) {
            blockedMessageTypes = StringUtil.toSet(s, ",");
        } else {
            blockedMessageTypes = Collections.EMPTY_SET;
        }
    }

    @Override
    public void process(Inventory inv) throws Exception {
        // When disabled, the engine is skipped and the inventory goes straight to the slave.
        if (!enabled) {
            if(slave != null) {
                slave.process(inv);
            }
            return;
        } else {
            // The engine runs before the slave. If it throws, the exception propagates and the
            // slave is never called for this inventory.
            if (engine != null)
                engine.process(inv);
        }
        if (slave != null) {
            slave.process(inv);
        }
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
        if (!enabled) {
            if(slave != null && slavePropagate) {
                return slave.synchProcess(inv, slavePropagate);
            } else {
                return inv;
            }
        } else {
            // The engine is driven through its asynchronous process call even on the synchronous
            // path. The value returned is the slave's result when slavePropagate is true, and
            // otherwise inv itself.
            if (engine != null)
                engine.process(inv);
        }
        if (slave != null  && slavePropagate) {
            return slave.synchProcess(inv, slavePropagate);
        } else {
            return inv;
        }
    }

    @Override
    public void notify(DeviceEvent event) {
        super.notify(event);
        // The parent class has already forwarded the event to the slave, so the engine sees it
        // second and only when it passes the sendable check.
        if (engine != null && AdvanNetEventUtil.isSendable(eventTypes, event)) {
            engine.notify(event);
        }
    }

    public void notify(EventBase event) {
        // Events that are not DeviceEvents are ignored.
        if (event instanceof DeviceEvent) {
            notify((DeviceEvent) event);
        }
    }

    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setObject(m, "engine", engine);
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);

        InventoryProcessor newEngine = (InventoryProcessor) XMLMarshallableUtil.getObject(m,
                "engine");
        // The new engine is built and then configured from the same submap. The old engine is
        // disposed only after that succeeds, so a failing fromXMap leaves the current engine in
        // place. If the map has no engine, the current one is kept.
        if (newEngine != null) {
            newEngine.fromXMap((Map) m.get("engine"));
            if (engine != null) {
                engine.dispose();
            }
            engine = newEngine;
        }
    }

}
