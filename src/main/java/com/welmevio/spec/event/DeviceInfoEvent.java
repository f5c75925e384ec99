package com.welmevio.spec.event;

import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.device.RFIDOperationMode;

/** Information about a device: notes, start/stop and read or device mode changes. */
public interface DeviceInfoEvent extends DeviceEvent {

	void addInfo(String info);

	void setIsStarted(boolean started);

	void setIsStopped(boolean stopped);

	void setOldReadMode(RFIDOperationMode mode);

	void setNewReadMode(RFIDOperationMode mode);

	RFIDOperationMode getNewReadMode();

	void setOldDeviceMode(DeviceMode mode);

	void setNewDeviceMode(DeviceMode mode);
}
