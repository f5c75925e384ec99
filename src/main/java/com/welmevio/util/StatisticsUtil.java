package com.welmevio.util;

import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ihg.util.log.ClassLog;

/**
 * Read statistics of an inventory.
 */
public class StatisticsUtil {

	/**
	 * Logs, for each read, its reads by antenna port and its RSSI range and mean; then the totals
	 * of tags, reads and reads by port.
	 */
	public static void generateStatistics(List<ReadEvent> l, ClassLog log) {
		Map<Integer, Integer> allPorts = new TreeMap<Integer, Integer>();
		int allReads = 0;
		for (ReadEvent re : l) {
			TagData td = re.getFirst();
			Map<Integer, Integer> ports = new TreeMap<Integer, Integer>();
			int reads = 0;
			int max = Integer.MIN_VALUE;
			int min = Integer.MAX_VALUE;
			long sum = 0;
			for (int i = 0; i < td.getLength(); i++) {
				int port = td.getIntDataForId(TagDataValueId.ANTENNA_PORT, i);
				int count = Math.max(1, td.getIntDataForId(TagDataValueId.READ_COUNT, i));
				int rssi = td.getIntDataForId(TagDataValueId.RSSI, i);
				ports.merge(port, count, Integer::sum);
				allPorts.merge(port, count, Integer::sum);
				reads += count;
				max = Math.max(max, rssi);
				min = Math.min(min, rssi);
				sum += rssi;
			}
			allReads += reads;
			log.info("Tag EPC: " + re.getEPC() + " reads: " + reads + " ports: " + ports
					+ (td.getLength() > 0 ? " RSSI max: " + max + " min: " + min + " mean: " + MathUtil.round((double) sum / td.getLength(), 2) : ""));
		}
		log.info("TOTAL tags: " + l.size() + " reads: " + allReads + " ports: " + allPorts);
	}
}
