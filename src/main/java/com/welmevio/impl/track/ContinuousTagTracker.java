/*
 * Extends TagTrackerSupport with an update that ignores its input and with a log and tag-list
 * getters that all return null.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.ReadEvent;

import java.util.List;
import java.util.Map;

import net.ihg.util.log.ClassLog;

public class ContinuousTagTracker extends TagTrackerSupport {

	public void update(Map<String, ReadEvent> events) {
		
	}

	@Override
	protected ClassLog getLog() {
		return null;
	}

	public List<ReadEvent> getHiTags() {
		return null;
	}

	public List<ReadEvent> getByTags() {
		return null;
	}

	public List<ReadEvent> getMoveTags() {
		return null;
	}
	
}
