/*
 * Fans each asynchronous inventory out to a list of processors. The list is built from
 * "slaves"/"slave" entries in configuration at onInit, or from XMap in fromXMap. Every processor
 * receives the same Inventory instance in list order, so any changes one makes are seen by the
 * next. Synchronous processing is refused with a RuntimeException.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class ForkInventoryProcessor extends SlaveInventoryProcessor {

    private List<InventoryProcessor> slaves = new ArrayList<InventoryProcessor>();
    
    private boolean makeCopy;
    
    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	// Each entry map is instantiated through ClassFactoryManager and appended, so processors
	// already present are kept.
	List<Map> l = ch.getList("slaves","slave");
	for (Map m: l)
	    slaves.add((InventoryProcessor)ClassFactoryManager.getGlobal().getInstance(m));
    }
    
    public void process(Inventory inv) throws Exception {
	
	// An exception from one processor stops the loop, and later processors never see that
	// inventory.
	for (InventoryProcessor ip:slaves) {	    
	    ip.process(inv);
	}
    }
    
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
	throw new RuntimeException("INVALID_MODE");
    }

    @Override
    public Map toXMap() {
	Map m =  super.toXMap();
	XMLMarshallableUtil.setBoolean(m, "makeCopy", makeCopy);
	XMLMarshallableUtil.setList(m, "slaves", slaves, "slave", true);
	return m;
    }

    @Override
    public void fromXMap(Map map) {
	super.fromXMap(map);
	makeCopy = XMLMarshallableUtil.getBoolean(map, "makeCopy");
	// Deserialized processors are appended to the existing list rather than replacing it.
	Collection<? extends XMLMarshallable> col = XMLMarshallableUtil.getMapOfMarshallables(map, "slaves", "slave");
	for (XMLMarshallable xml: col) {
	    slaves.add((InventoryProcessor)xml);
	}
    }
    
}
