package com.welmevio.spec.device;

/**
 * Told by the monitor when the alive status of a device changes.
 */
public interface DeviceMonitorListener {

	public void onDeviceAliveStatusChange(Device d, DeviceMonitor.AliveStatus.Status oldStatus, DeviceMonitor.AliveStatus.Status newStatus);
}
