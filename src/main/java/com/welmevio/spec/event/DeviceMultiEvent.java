package com.welmevio.spec.event;

import java.util.Set;

/** Several device events sent as one. */
public interface DeviceMultiEvent extends DeviceEvent {

	void addEvent(DeviceEvent event);

	Set<DeviceEvent> getEvents();
}
