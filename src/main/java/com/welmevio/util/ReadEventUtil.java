package com.welmevio.util;

import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataException;
import com.welmevio.spec.model.TagDataSetter;
import com.welmevio.spec.model.TagDataValueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers on read events: merging reads, grouping by EPC and checking expected tags.
 */
public class ReadEventUtil {

	private ReadEventUtil() {
	}

	/** Adds the layers of source to target; both must be reads of the same EPC. */
	public static void consolidate(String deviceId, TagData target, TagData source) throws TagDataException {
		if (source == null)
			return;
		// an empty target (a new TagData) takes any EPC
		if (target.getEPC() != null && !target.getEPC().isEmpty() && source.getEPC() != null && !target.getEPC().equalsIgnoreCase(source.getEPC()))
			throw new TagDataException("DIFFERENT_EPC device " + deviceId + ": " + target.getEPC() + " / " + source.getEPC());
		((TagDataSetter) target).addTagData(source);
	}

	/** The highest RSSI of the read's layers. */
	public static double getRSSI(TagData data) {
		return TagDataUtil.getMaxValue(data, TagDataValueId.RSSI);
	}

	/** The events grouped by EPC, in order of first appearance. */
	public static Map<String, Collection<ReadEvent>> breakDownByEPC(Collection<ReadEvent> events) {
		Map<String, Collection<ReadEvent>> m = new LinkedHashMap<String, Collection<ReadEvent>>();
		for (ReadEvent re : events)
			m.computeIfAbsent(re.getEPC(), k -> new ArrayList<ReadEvent>()).add(re);
		return m;
	}

	/** The EPCs of the events, comma separated. */
	public static String toEPCs(Collection<ReadEvent> events) {
		StringBuilder sb = new StringBuilder();
		for (ReadEvent re : events) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(re.getEPC());
		}
		return sb.toString();
	}

	private static Set<String> epcs(Collection<ReadEvent> events) {
		Set<String> s = new HashSet<String>();
		for (ReadEvent re : events)
			if (re.getEPC() != null)
				s.add(re.getEPC().toUpperCase());
		return s;
	}

	/** The expected EPCs that none of the events read. */
	public static List<String> missingEpcs(Collection<ReadEvent> events, Collection<String> expected) {
		Set<String> read = epcs(events);
		List<String> missing = new ArrayList<String>();
		for (String e : expected)
			if (!read.contains(e.toUpperCase()))
				missing.add(e);
		return missing;
	}

	/** True when at least one of the tags was read on the antenna's reader port. */
	public static boolean hasOneReading(Antenna antenna, Collection<ReadEvent> events, Collection<String> tags) {
		Set<String> wanted = new HashSet<String>();
		for (String t : tags)
			wanted.add(t.toUpperCase());
		for (ReadEvent re : events) {
			if (re.getEPC() == null || !wanted.contains(re.getEPC().toUpperCase()) || re.getFirst() == null)
				continue;
			Object[] ports = re.getFirst().getAllDataForId(TagDataValueId.ANTENNA_PORT);
			if (ports != null)
				for (Object p : ports)
					if (p instanceof Number && ((Number) p).intValue() == antenna.getReaderPort())
						return true;
		}
		return false;
	}
}
