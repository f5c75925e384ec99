/*
 * Adds write access and hooks to Device for use while a device is created, configured and run.
 * Through DeviceNotifier it also passes events to listeners. It exposes static setup as well: a
 * configured MAC address, static firmware, the tag encoding and static conf objects looked up by
 * class.
 */
package com.welmevio.spec.device;

import java.util.List;

import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.FirmwareInfo;

/**
 * Write access to a device, used while it is created, configured and run.
 */
public interface DeviceSetter extends Device, DeviceNotifier {

	public void setMainReaderIP(String ip);

	public void setSpec(DeviceSpec spec);

	public void setDeviceConfig(Device.DeviceConfigMode config);

	public void setNetworkDevice(NetworkDevice nd);

	public void setReaderNetworkDevice(NetworkDevice nd);

	public boolean setAntennas(List<Antenna> l);

	/**
	 * Returns an RFIDOperationMode and, like setActiveDeviceMode, may throw DeviceException;
	 * Device.getActiveReadMode and getActiveDeviceMode read these back.
	 */
	public RFIDOperationMode setActiveReadMode(RFIDOperationMode mode) throws DeviceException;

	public void setActiveDeviceMode(String modeId) throws DeviceException;

	public void loadComplete();

	public void markIsRunning();

	public boolean isDisabled();

	public boolean ignoreCommModule();

	public byte[] getConfiguregMacAddress();

	public FirmwareInfo getStaticFirmware();

	public TagEncoding getDeviceEncoding();

	/**
	 * Declared to throw plain Exception, unlike the other methods here.
	 */
	public ReadTrigger getEffectiveTrigger() throws Exception;

	/**
	 * Static conf objects are keyed by a raw Class; hasStaticConf and getStaticConf take the same
	 * key.
	 */
	public boolean hasStaticConf(Class confClass);

	public Object getStaticConf(Class confClass);
}
