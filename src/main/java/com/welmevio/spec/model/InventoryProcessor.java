package com.welmevio.spec.model;

import java.util.Collection;
import java.util.Map;

import com.welmevio.spec.event.DeviceEvent;

import net.ihg.serializable.InvalidFormatException;

/** Processes the inventories and events of a device. */
@SuppressWarnings("rawtypes")
public interface InventoryProcessor {

	void resetStatus();

	Map toXMap();

	void fromXMap(Map m) throws InvalidFormatException;

	void notify(DeviceEvent event);

	void notify(ReadEvent read);

	void notify(Collection<ReadEvent> read);

	void process(Inventory inv) throws Exception;

	Inventory synchProcess(Inventory inv) throws Exception;

	Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception;

	void dispose();

	void shutdown();
}
