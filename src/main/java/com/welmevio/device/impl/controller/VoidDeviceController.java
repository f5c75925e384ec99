/*
 * A controller with no devices that does nothing. Its lifecycle and cron methods are empty,
 * getDevices gives an empty list and isStarted gives false. getProcessor, readX and readCached
 * return null. The xmap and hidden-attribute methods throw RuntimeException, so this controller
 * cannot be serialized or restored.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.model.InventoryX;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;

public class VoidDeviceController implements DeviceController {

	public void start() {
	}

	public void stop() {
	}

	public void resetStatus() {
	}

	public List<Device> getDevices() {
		// The shared empty list is immutable, so a caller adding to it gets
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

	/**
	 * The device is dropped, so getDevices stays empty after any number of calls.
	 */
	public void addDevice(Device d, boolean start) {
	}

	public boolean isStarted() {
		return false;
	}

	public InventoryProcessor getProcessor() {
		return null;
	}

	public Map toXMap() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void addHiddenAttribute(String att) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void addHiddenAttributes(Collection<String> atts) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public InventoryX readX(Device device, Set<ReadOptions> options)
			throws Exception {
		// Callers of either read method must handle a null inventory.
		return null;
	}

	public void clearRunningCron(Device d) {
	}

	public void resetRunningCron(Device d, boolean def) {
	}

	public InventoryX readCached(Device device, Set<ReadOptions> options)
			throws Exception {
		return null;
	}
}
