/*
 * Base for tag antenna filters: onInit reads the debug and verbose flags from configuration, and
 * listeners kept in a hash set are walked by both notifyListeners variants. One variant builds a
 * DummyEvent from a type and a map of device callback events.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.TagAntennaFilter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public abstract class TagAntennaFilterSupport extends InitializableBase implements TagAntennaFilter {

	protected static final ClassLog log = ClassLog.getClassLog("[FILTER]");
	
	protected Set<TagAntennaFilterTrackerListener> listeners = new HashSet<TagAntennaFilterTrackerListener>();
	
	protected boolean debug;
	protected boolean verbose;
	
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		debug = ch.getBoolean("debug", false);
		verbose = ch.getBoolean("verbose", false);
	}
	
	@Override
	public void addListener(TagAntennaFilterTrackerListener listener) {
		// Nulls are ignored, and the set keeps one copy of equal listeners, so re-adding one does
		// not make it notified twice.
		if(listener != null) listeners.add(listener);
	}

	@Override
	public void removeListener(TagAntennaFilterTrackerListener listener) {
		listeners.remove(listener);
	}

	protected void notifyListeners(TagAntennaFilterTrackerEvent.Type type,Map<Integer,RFIDDeviceCallback.Event> tags) {
		for(TagAntennaFilterTrackerListener l:listeners) {
			// A new DummyEvent is made per listener, but each holds the same tags map, so a change
			// one listener makes to it is seen by those after.
			l.notify(new DummyEvent(type,tags));
		}
	}
	
	protected void notifyListeners(TagAntennaFilterTrackerEvent event) {
		for(TagAntennaFilterTrackerListener l:listeners) {
			l.notify(event);
		}
	}
	
	protected static class DummyEvent implements TagAntennaFilterTrackerEvent {
		
		private Type type;
		private Map<Integer,RFIDDeviceCallback.Event> tags;

		public DummyEvent(Type key, Map<Integer, RFIDDeviceCallback.Event> tags2) {
			this.type = key;
			this.tags = tags2;
			
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public Map<Integer, RFIDDeviceCallback.Event> getEvents() {
			return tags;
		}
		
	}
}
