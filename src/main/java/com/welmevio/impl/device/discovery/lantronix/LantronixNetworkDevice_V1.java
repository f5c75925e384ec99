package com.welmevio.impl.device.discovery.lantronix;

import com.welmevio.impl.device.discovery.ImpinjNetworkDevice;
import com.welmevio.lantronix.LantronixUtil;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.NetworkDeviceUtil;
import com.welmevio.util.net.NetworkSettings;

/**
 * A device behind a Lantronix communications module. Settings and reboot go through
 * LantronixUtil for the module model; the firmware is asked to the device itself with the
 * GET_INFO request of the discovery protocol.
 */
public abstract class LantronixNetworkDevice_V1 extends ImpinjNetworkDevice {

	protected LantronixNetworkDevice_V1(NetworkSettings ns) {
		super(ns);
	}

	/** The Lantronix model of the module. */
	protected abstract LantronixUtil.Devices getDevice();

	@Override
	public String getModel() {
		return getDevice().name();
	}

	@Override
	public int getTelnetPort() {
		return getDevice().getTelnetPort();
	}

	@Override
	public FirmwareInfo figureOutFirmware() throws DeviceConnectException {
		return NetworkDeviceUtil.executeGetInfo(ns.getAddress());
	}

	@Override
	public boolean hasFirmware() {
		return fi != null;
	}

	/** Sets up the module's tunnel for the device behind it: serial flush on accept and on connect. */
	@Override
	public void applyParams(WelmevioCode code) throws Exception {
		LantronixUtil.enableSerialFlush(getModel(), ns.getAddress().getHostAddress());
	}
}
