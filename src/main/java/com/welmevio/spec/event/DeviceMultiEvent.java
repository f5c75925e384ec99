package com.welmevio.spec.event;

import java.util.Set;

public interface DeviceMultiEvent extends DeviceEvent {

	void addEvent(com.welmevio.spec.event.DeviceEvent event);

	Set<com.welmevio.spec.event.DeviceEvent> getEvents();
}
