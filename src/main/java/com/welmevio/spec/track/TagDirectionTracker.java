package com.welmevio.spec.track;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDReader;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Works out from the reads of a device whether the tags go in or out.
 */
public interface TagDirectionTracker extends XMLMarshallable {

	/** The direction found for a set of tags. */
	public interface TagDirectionTrackerEvent {

		public enum Type {
			IN, OUT, UNSPECIFIED, UNSPECIFIED_NOT_ENOUGH_TAGS, IN_LIMIT, OUT_LIMIT,
			IN_M, OUT_M, UNSPECIFIED_M, IN_A, OUT_A, UNSPECIFIED_A, IN_Q, OUT_Q,
			IN_OR_OUT_MOVE, DETECTION_AREA
		}

		public Type getType();

		public Set<String> getEPCs();
	}

	/** Told about the directions found. */
	public interface TagDirectionTrackerListener {

		public void notify(TagDirectionTrackerEvent event);
	}

	/** The reads of one tag kept by a tracker. */
	public interface TagStatus {

		public void addData(long ts, int y);

		public String getEPC();

		public byte[] getEPCBytes();

		/** The reads kept at the time, by timestamp. */
		public Map<Long, Integer> getScreenShot(long now);
	}

	public void setDevice(String deviceId);

	public void start();

	public void stopAndResetState();

	public void onRead(RFIDReader reader, TagDataX data);

	/** Adds a read; true when the tag may raise an event. */
	public boolean update(TagDataX data);

	/** Adds the reads of older readers, one TagData per tag. */
	public void update(Collection<TagData> events);

	public void update(TagData data);

	public void addListener(TagDirectionTrackerListener listener);

	public void removeListener(TagDirectionTrackerListener listener);

	/** Resolves the directions of the tags read so far. */
	public void resolveReal();
}
