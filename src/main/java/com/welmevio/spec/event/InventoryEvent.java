/*
 * A device event that carries an Inventory, which this interface lets callers read but not set.
 */
package com.welmevio.spec.event;

import com.welmevio.spec.model.Inventory;

public interface InventoryEvent extends DeviceEvent {

	Inventory getInventory();
}
