package com.welmevio.spec.reader;

import com.welmevio.spec.device.DeviceController;

import net.ihg.util.ClassFactoryManager;

/**
 * Holds the device controller of the agent, built on first use from the DEVICE_CONTROLLER alias
 * (connectors.xml).
 */
public class ControllerManager {

	public static final String DEVICE_CONTROLLER = "DEVICE_CONTROLLER";

	private static DeviceController instance;

	private ControllerManager() {
	}

	public static synchronized DeviceController getDeviceInstance() {
		if (instance == null) {
			instance = (DeviceController) ClassFactoryManager.getGlobal().getInstance(DEVICE_CONTROLLER);
		}
		return instance;
	}

	/** The controller when it was already built, else null. */
	public static synchronized DeviceController getDeviceInstanceIfExists() {
		return instance;
	}
}
