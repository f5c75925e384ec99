package com.welmevio.spec.event;

import com.welmevio.spec.track.TagDirectionTracker;

public interface DirectionEvent extends DeviceEvent {

	TagDirectionTracker.TagDirectionTrackerEvent.Type getDirectionType();

	void setDirectionType(TagDirectionTracker.TagDirectionTrackerEvent.Type type);

	String getEpc();

	void setEpc(String epc);

	int getSamples();

	double getValue();
}
