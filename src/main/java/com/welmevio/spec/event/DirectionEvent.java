package com.welmevio.spec.event;

import java.util.Collection;
import java.util.Collections;

import com.welmevio.spec.track.TagDirectionTracker;

public interface DirectionEvent extends DeviceEvent {

	TagDirectionTracker.TagDirectionTrackerEvent.Type getDirectionType();

	void setDirectionType(TagDirectionTracker.TagDirectionTrackerEvent.Type type);

	String getEpc();

	void setEpc(String epc);

	int getSamples();

	double getValue();

	/** The EPCs the direction is about: the one EPC of the event. */
	default Collection<String> getEpcs() {
		return getEpc() != null ? Collections.singletonList(getEpc()) : Collections.<String>emptyList();
	}
}
