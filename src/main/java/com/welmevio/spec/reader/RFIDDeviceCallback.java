package com.welmevio.spec.reader;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.welmevio.spec.model.TagDataX;

/**
 * Told about the reads and events of a reader it subscribed to.
 */
public interface RFIDDeviceCallback {

	/** An event of a reader: tags read, a parameter changed, an error. */
	public interface Event {

		public enum EventType {
			TAG_READ, PARAM_CHANGE, READER_ERROR, READER_COMM_LOST
		}

		public EventType getType();

		public List<TagDataX> getReads();

		public Iterator<TagDataX> getReadsAsIterator();

		/** The parameter of a PARAM_CHANGE event. */
		public ReaderParam getParamName();

		public Map<String, Object> getContext();
	}

	public void callback(Event event);

	public void onRead(RFIDReader reader, TagDataX data);
}
