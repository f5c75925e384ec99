/*
 * Device event that carries one Inventory snapshot, optionally tagged with the ID of the device
 * that produced it.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.model.Inventory;

/**
 * Default implementation of an {@link InventoryEvent}.
 */
public class DefaultInventoryEvent extends DefaultDeviceEvent implements InventoryEvent{

	private Inventory inv;
	
	public DefaultInventoryEvent(){
		super(null);
	}
	
	public DefaultInventoryEvent(Device device){
		super(null);
		if (device != null){
			// The device ID is stored in the shared context map under DEVICE_ID; a null device
			// leaves it unset.
			this.ctx.put("DEVICE_ID",device.getID());
		}
	}
	
	public Inventory getInventory(){
		return inv;
	}

    public String toString(){
    	return "TYPE[" + type + "] TAGS[" + (inv != null ? inv.getItems().values() : null) + "]";
    }

    /**
     * False both when no inventory is set and when it has no items.
     */
    public boolean containsReads(){
    	return inv != null && inv.getItems().size() > 0;
    }

	public void setInventory(Inventory inv){
		this.inv = inv;
	}

	/**
	 * Drops the inventory along with the state the parent clears.
	 */
	public void passivate(){
		super.passivate();
		inv = null;
	}
}
