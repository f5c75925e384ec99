package com.welmevio.spec.track;

import java.util.List;
import java.util.Map;

import com.welmevio.spec.model.ReadEvent;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Follows the tags over the inventory cycles: when they appear, stay, move and leave.
 */
public interface TagTracker extends XMLMarshallable {

	/** Tags whose tracking state changed. */
	public interface TagTrackerEvent {

		public enum Type {
		}

		public Type getType();

		public List<ReadEvent> getEvent();
	}

	/** Told about the tracking events. */
	public interface TagTrackerListener {

		public void notify(TagTrackerEvent event);
	}

	/** Adds the reads of one cycle, by EPC. */
	public void update(Map<String, ReadEvent> items);

	/** The tags that came in, as of the last update. */
	public List<ReadEvent> getHiTags();

	/** The tags that went away, as of the last update. */
	public List<ReadEvent> getByTags();

	public void setConfig(TagTrackerConfig config);

	public void addListener(TagTrackerListener listener);
}
