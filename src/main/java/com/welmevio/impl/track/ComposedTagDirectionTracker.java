/*
 * Combines two configured trackers, s1 and s2, under one tracker. Each call for device setup,
 * reads, reset or resolution is forwarded to s1 and then to s2. Either one may be absent, in which
 * case it is skipped. The class subscribes to both in onInit and re-emits every event they raise
 * to its own listeners, so onInit must run before events flow through.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.track.TagDirectionTracker;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

public class ComposedTagDirectionTracker extends TagDirectionTrackerSupport implements TagDirectionTracker.TagDirectionTrackerListener {



	private TagDirectionTracker s1 = null;
	private TagDirectionTracker s2 = null;


	public void onInit() {

		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		// Either lookup may yield null, and every forwarding method checks for that before
		// calling.
		s1 = (TagDirectionTracker) ch.getObject("s1");
		s2 = (TagDirectionTracker) ch.getObject("s2");

		// This tracker relays the events of both.
		if (s1 != null) {
			s1.addListener(this);
		}

		if (s2 != null) {
			s2.addListener(this);
		}

	}

	public void setDevice(String deviceId) {

		if (s1 != null) {
			s1.setDevice(deviceId);
		}

		if (s2 != null) {
			s2.setDevice(deviceId);
		}

	}

	public void addListener(TagDirectionTrackerListener listener) {
		super.addListener(listener);
	}

	public void removeListener(TagDirectionTrackerListener listener) {
		super.removeListener(listener);
	}

	public void update(Collection<TagData> events) {

		if (s1 != null) {
			s1.update(events);
		}

		if (s2 != null) {
			s2.update(events);
		}

	}
	public void update(TagData data) {

		if (s1 != null) {
			s1.update(data);
		}

		if (s2 != null) {
			s2.update(data);
		}

	}

	public void stopAndResetState() {

		if (s1 != null) {
			s1.stopAndResetState();
		}

		if (s2 != null) {
			s2.stopAndResetState();
		}

	}


	public Map toXMap() {
		return null;
	}

	public void fromXMap(Map map) throws InvalidFormatException {
	}

	public void addHiddenAttribute(String att) {
	}

	public void addHiddenAttributes(Collection<String> atts) {
	}

	public void resolveReal() {

		if (s1 != null) {
			s1.resolveReal();
		}

		if (s2 != null) {
			s2.resolveReal();
		}

	}

	/**
	 * Re-emits a sub-tracker's event unchanged, so listeners cannot tell which of the two raised
	 * it.
	 */
	public void notify(TagDirectionTrackerEvent event) {
		notifyListeners(event);
	}

	public void notify(Collection<TagDirectionTrackerEvent> events) {
		notifyListeners(events);
	}

}
