/*
 * Declares a processor fed single reads, read collections and device events through notify, and
 * whole inventories through process or synchProcess, the latter returning an Inventory. It can
 * also reset its status, be disposed and be shut down.
 */
package com.welmevio.spec.model;

import java.util.Collection;

import com.welmevio.spec.event.DeviceEvent;

import net.ihg.util.xmap.XMLMarshallable;

/** Processes the inventories and events of a device. */
public interface InventoryProcessor extends XMLMarshallable {

	void resetStatus();

	void notify(DeviceEvent event);

	void notify(ReadEvent read);

	void notify(Collection<ReadEvent> read);

	void process(Inventory inv) throws Exception;

	Inventory synchProcess(Inventory inv) throws Exception;

	Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception;

	void dispose();

	void shutdown();
}
