package com.welmevio.spec.model;

import com.welmevio.spec.device.DeviceListener;

/** Feeds inventories from outside a reader (files, data loggers) to a listener. */
public interface InventoryInjector {

	void setInventoryListener(DeviceListener listener);
}
