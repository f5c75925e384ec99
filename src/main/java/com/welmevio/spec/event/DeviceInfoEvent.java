package com.welmevio.spec.event;

import com.welmevio.spec.device.RFIDOperationMode;

/** Information about a device: notes, start/stop and read mode changes. */
public interface DeviceInfoEvent extends DeviceEvent {

	void addInfo(String info);

	void setIsStarted(boolean started);

	void setIsStopped(boolean stopped);

	void setOldReadMode(RFIDOperationMode mode);

	RFIDOperationMode getNewReadMode();
}
