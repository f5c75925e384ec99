/*
 * Implements InventoryProcessor as a terminal no-op. Inventories passed to process are dropped
 * after an optional debug line, both synchProcess variants return their input unchanged, and the
 * event, lifecycle and reset callbacks do nothing. The XMap and hidden-attribute methods throw a
 * RuntimeException, so this processor cannot be marshalled or configured through them.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.model.ReadEvent;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class VoidInventoryProcessor implements InventoryProcessor {
	/**
	 * A static log named "VoidProcessor", shared by all instances.
	 */
	private static ClassLog log = ClassLogFactory.getLog("VoidProcessor");

	@Override
	public void resetStatus() {

	}

	@Override
	public Map toXMap() {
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
	public void notify(DeviceEvent event) {
	}

	@Override
	public void process(Inventory inv) throws Exception {
		// There is no slave, so nothing processed here reaches any later stage.
		if (log.isDebugEnabled()) {
			log.debug("process()");
		}
	}

	@Override
	public Inventory synchProcess(Inventory inv) throws Exception {
		return inv;
	}

	@Override
	public void dispose() {
	}

	public void notifyDeviceChange(Device device) {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void notify(ReadEvent read) {
	}

	@Override
	public void notify(Collection<ReadEvent> read) {
	}

	@Override
	public Inventory synchProcess(Inventory inv, boolean slavePropagate)
			throws Exception {
		// The slavePropagate flag is ignored because there is nothing to propagate to.
		return inv;
	}
}
