/*
 * Routes each inventory to a processor chosen by its device id, so each device can have its own
 * processing chain and state. Routes come from the slaves configuration at init, either by looking
 * up a running instance or by building one from the entry. A device without a route gets a new
 * processor built from the slave definition, which is then cached. If dynamic slaves are turned
 * off, the inventory is instead dropped and logged through LogUtil.logWithFrequency.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Redirects the Inventory to the slave defined for the specific device.
 */
public class BreakByDeviceInventoryProcessor extends SlaveInventoryProcessor {
    private static ClassLog log = ClassLogFactory.getLog("[InventoryProcessor]");
    /**
     * Processor per device id, filled from configuration and extended on first sight of a new
     * device in process or synchProcess.
     */
    private Map<String, InventoryProcessor> slaves = new HashMap<String, InventoryProcessor>();

    private boolean allowDynamicSlave;

    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	// Defaults to true, so unknown devices get their own processor unless this is disabled.
	allowDynamicSlave = ch.getBoolean("allowDynamicSlave", true);
	List<Map> l = ch.getList("slaves", "slave");
	for (Map m : l) {
	    String deviceId = (String) m.get("deviceId");

	    String instanceId = (String) m.get("instanceId");
	    // An entry with an instance id reuses an already running object, and an entry without one
	    // is itself the definition a new processor is built from.
	    if (!ObjectHelper.isVoid(instanceId)) {
		Object obj = ClassFactoryUtil.getRunningInstanceById(instanceId);
		if (obj == null) {
		    // A missing or wrongly typed instance leaves the device unmapped, so it is later
		    // handled like any unknown device.
		    log.warn("Object defined by instance ID " + instanceId + " not found.");
		}
		else if (!(obj instanceof InventoryProcessor)) {
		    log.warn("Object defined by instance ID " + instanceId + " is of wrong type: " + obj.getClass().getName());
		}
		else {
		    slaves.put(deviceId, (InventoryProcessor) obj);
		}
	    }
	    else {
		slaves.put(deviceId, (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance(m));
	    }
	}
    }

    @Override
    public void process(Inventory inv) throws Exception {
	String deviceId = inv.getDeviceId();
	InventoryProcessor ip = slaves.get(deviceId);
	if (ip == null && allowDynamicSlave) {
	    // Each new device gets a separate instance built from the slave definition, so stateful
	    // processors keep their state per device.
	    ip = (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance(this.slaveMap);
	    if (ip instanceof ProcessorInventorySupport) {
		((ProcessorInventorySupport) ip).setParent(this);
	    }
	    // Caching the instance lets later inventories from this device reuse it instead of
	    // building another.
	    slaves.put(deviceId, ip);
	}
	else if (ip == null && !allowDynamicSlave) {
	    LogUtil.logWithFrequency("Unknow slave for device: " + deviceId, 200, BreakByDeviceInventoryProcessor.log, "Slave not defined for device: " + deviceId, 3);
	    // The inventory is dropped and no processor sees it.
	    return;
	}
	if (ip != null) {
	    ip.process(inv);
	}
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
	String deviceId = inv.getDeviceId();
	InventoryProcessor ip = slaves.get(deviceId);
	if (ip == null && allowDynamicSlave) {
	    ip = (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance(this.slaveMap);
	    if (ip instanceof ProcessorInventorySupport) {
		((ProcessorInventorySupport) ip).setParent(this);
	    }
	    slaves.put(deviceId, ip);
	}
	else if (ip == null && !allowDynamicSlave) {
	    LogUtil.logWithFrequency("Unknow slave for device: " + deviceId, 200, BreakByDeviceInventoryProcessor.log, "Slave not defined for device: " + deviceId, 3);
	    // Unlike process, the synchronous path reports the drop by returning null.
	    return null;
	}
	// When no processor was produced, the inventory is returned unchanged.
	return ip != null ? ip.synchProcess(inv, slavePropagate) : inv;
    }

}
