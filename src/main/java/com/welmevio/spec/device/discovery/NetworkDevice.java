package com.welmevio.spec.device.discovery;

import java.io.IOException;

import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.net.NetworkSettings;

/**
 * The network interface (serial server, Lantronix module, Linux interface) through which a
 * device is reached.
 */
public interface NetworkDevice {

	public enum Type {
		SERIAL, LANTRONIX, LINUX
	}

	public enum Version {
		V1
	}

	/** A change of the network settings of a network device. */
	public interface NetworkDeviceEvent {

		public enum Type {
			NETWORK_CHANGE
		}

		public Type getType();

		public NetworkSettings getOldSettings();

		public NetworkSettings getNewSettings();
	}

	/** Told about the changes of a network device. */
	public interface NetworkDeviceListener {

		public void notify(NetworkDeviceEvent event);
	}

	public Type getType();

	public Version getVersion();

	public String getModel();

	public NetworkSettings getNetwork();

	public void applySettings(NetworkSettings settings) throws IOException;

	public FirmwareInfo getFirmwareInfo();

	public boolean hasFirmware();

	public FirmwareInfo figureOutFirmware() throws DeviceConnectException;

	public boolean isAlive();

	public void register(NetworkDeviceListener listener);
}
