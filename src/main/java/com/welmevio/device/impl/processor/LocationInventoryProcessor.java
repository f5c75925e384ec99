/*
 * Resolves location data for read events through an InventoryResolver created in onInit. The
 * resolved items are written back into the inventory with DeviceUtil.updateInventory. A snapshot
 * of the last resolved list is kept and exposed by getInventory as an "items" marshallable.
 * lastInventory is volatile and replaced as a whole, never modified in place, so getInventory
 * always iterates a complete list.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.reader.InventoryResolver;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.TagDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The <code>LocationInventoryProcessor</code> class.
 * <p>
 * This class takes the information from the RFIDEvents and sets the Location field taking
 * it from an external source.
 * 
 */
public class LocationInventoryProcessor extends SlaveInventoryProcessor {

    private static ClassLog log = ClassLogFactory.getLog("InventoryProcessor");

    private volatile List<LocatedTagData> lastInventory = new ArrayList<LocatedTagData>();

    private boolean forceSetLocData;

    @Override
    @SuppressWarnings("unchecked")
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        forceSetLocData = ch.getBoolean("forceSetLocData", false);

        // The resolver can be configured as a map holding a full object spec, or as a plain string
        // class name. A construction exception is only printed, and the null check below reports
        // the missing resolver.
        Map m = ch.getMap("resolver");
        try {
            if (m == null) {
                String cl = ch.getString("resolver");
                resolver = (InventoryResolver) ClassFactoryManager.getGlobal().getInstance(cl);
            } else {
                resolver = (InventoryResolver) ClassFactoryManager.getGlobal().getInstance(
                        m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a resolver, both process paths skip resolution and just forward to the slave.
        if (resolver == null) {
            log.error("Unnable to instantiate resolver!! " + m);
        }

    }

    /**
     * Only synchronous inventories are resolved, unless forceSetLocData is set, and only when a
     * resolver was created. Resolved items are written back into the inventory and kept for
     * getInventory.
     */
    @Override
    public void process(Inventory inv) throws Exception {
        if (!enabled) {
            if (slave != null) {
                slave.process(inv);
            }
            return;
        }

        if ((Inventory.Type.SYNCHRONOUS.equals(inv.getType()) || forceSetLocData)
                && resolver != null) {
            // resolveInventory returns null only when there is no resolver, and the condition
            // above excludes that case.
            List<LocatedTagData> inventory = resolveInventory(inv);
            DeviceUtil.updateInventory(inv, (Collection) inventory);
            if (debug) {
                for (LocatedTagData ii : inventory) {
                    log.info(TagDataUtil.getInfo(ii, TagDataUtil.DetailLevel.MEDIUM));
                }
            }
            // The snapshot is built in a new list and then assigned. Concurrent getInventory calls
            // therefore see either the previous list or the finished new one.
            List<LocatedTagData> li = new ArrayList<LocatedTagData>();
            for (LocatedTagData ii : inventory) {
                li.add(ii);
            }
            lastInventory = li;
        }

        if (slave != null) {
            slave.process(inv);
        }
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate)
            throws Exception {
        if (!enabled) {
            if (!enabled && slave != null && slavePropagate) {
                return slave.synchProcess(inv, slavePropagate);
            } else {
                return inv;
            }
        }

        // Every type except ASYNCHRONOUS is resolved here when a resolver was created, and
        // forceSetLocData is not consulted.
        if (!Inventory.Type.ASYNCHRONOUS.equals(inv.getType()) && resolver != null) {
            List<LocatedTagData> inventory = null;
            // Resolution and write-back happen under the inventory's monitor, so other code that
            // also locks on this inventory never sees it half updated.
            synchronized (inv) {
                inventory = resolveInventory(inv);
                DeviceUtil.updateInventory(inv, (Collection) inventory);
            }
            if (debug) {
                for (LocatedTagData ii : inventory) {
                    log.info(TagDataUtil.getInfo(ii, TagDataUtil.DetailLevel.MEDIUM));
                }
            }
            List<LocatedTagData> li = new ArrayList<LocatedTagData>();
            for (LocatedTagData ii : inventory) {
                li.add(ii);
            }
            lastInventory = li;
        }

        // The return value is the slave's result when slavePropagate is true and there is a slave,
        // and otherwise the same inventory passed in.
        if (slave != null  && slavePropagate) {
            return slave.synchProcess(inv, slavePropagate);
        } else {
            return inv;
        }
    }

    protected List<LocatedTagData> resolveInventory(Inventory inv) {
        if (resolver == null) {
            log.warn("null resolver");
            return null;
        }
        return resolver.resolve(new ArrayList<ReadEvent>(inv.getItems().values()));
    }

    @SuppressWarnings("unchecked")
    public XMLMarshallable getInventory() {
        // The current snapshot is read once and copied into a map. The returned object's toXMap
        // always returns that same map, so later inventories do not change it.
        List<XMLMarshallable> items = new ArrayList<XMLMarshallable>();
        for (LocatedTagData re : lastInventory) {
            items.add(re);
        }
        final Map m = new LinkedHashMap();
        XMLMarshallableUtil.setList(m, "items", items, StringUtil.truncate("items", 1, 1),
                false);
        return new AbstractXMLMarshallable() {
            @SuppressWarnings("unchecked")
            public Map toXMap() {
                return m;
            }

        };
    }
}
