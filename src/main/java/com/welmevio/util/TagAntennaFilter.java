package com.welmevio.util;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;

import java.util.Collection;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Tracks tag - antennas and returns valid tags.
 * <p>
 * It checks tag cross reads.
 *
 */
public interface TagAntennaFilter extends XMLMarshallable {

	/**
	 * ANTENNA and MULTIPLE_ANTENNAS are the only event kinds. getEvents maps an Integer key to the
	 * related reader event.
	 */
	interface TagAntennaFilterTrackerEvent {
		enum Type {
			ANTENNA,
			MULTIPLE_ANTENNAS
		}

		Type getType();

		/**
		 * Returns map of related records
		 *
		 * @return
		 */
		Map<Integer, RFIDDeviceCallback.Event> getEvents();
	}

	/**
	 * Registered through addListener and dropped through removeListener.
	 */
	interface TagAntennaFilterTrackerListener {
		void notify(TagAntennaFilterTrackerEvent event);
	}

	/**
	 * Filters readable tags - adds new record
	 *
	 * @param event
	 */
	void update(RFIDDeviceCallback.Event event);

	/**
	 * Filters readable tags - adds new record
	 *
	 * @param tag
	 */
	void update(TagDataX tag);

	/**
	 * Filters readable tags - adds new records
	 *
	 * @param tag
	 */
	void update(Collection<TagDataX> tag);

	/**
	 * Takes a tracker event as input, alongside raw reader events and tags.
	 */
	void update(TagAntennaFilterTrackerEvent event);

	void addListener(TagAntennaFilterTrackerListener listener);

	void removeListener(TagAntennaFilterTrackerListener listener);
}
