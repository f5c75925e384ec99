/*
 * Keeps the most recent read events and their timestamps for each key in fixed-size cyclic
 * buffers. It answers lookups by relative position, by timestamp, or by a timestamp range. update
 * resolves a key with a KeyResolver, creates that key's buffer on first sight and appends to it.
 * The event-based getRead overloads resolve the key the same way and then delegate to the
 * key-based ones. All map access holds the map's monitor, and onInit must run first because it
 * creates the map.
 */
package com.welmevio.reader.impl;

import com.welmevio.spec.device.EPCKeyResolver;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.ReadHistory;
import com.welmevio.util.CyclicArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class DefaultReadHistory extends InitializableBase implements
		ReadHistory {

	private static ClassLog log = ClassLogFactory.getLog("ReadHistory");

	/**
	 * Capacity of each key's buffer, from the "depth" setting, with a default of 2.
	 */
	private int depth;
	private int index = 0;
	private Map<String, HistoryTree> tree;
	
	/**
	 * EPCs whose lookups and updates are logged at info level, filled from the comma-separated
	 * "trackedEpc" setting and otherwise empty.
	 */
	private List<String> trackedEpcs = new ArrayList<String>();
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		depth = ch.getInt("depth", 2);
		
		String trackedEpc = ch.getString("trackedEpc");
		if (!ObjectHelper.isVoid(trackedEpc)) {
			trackedEpcs = StringUtil.toList(trackedEpc, ",");
		}
		
		tree = new HashMap<String, DefaultReadHistory.HistoryTree>();
	}
	
	/**
	 * Maximum length of the history for every epc.
	 */
	public int getMaxSize() {
		return depth;
	}
	
	/**
	 * The read for the specified epc starting on the last and ending at the desired position.
	 * If the position is positive then somebody is using the
	 * history like a stack (working from older values to newer values)
	 * If the position is negative, somebody is using the
	 * history array as a cyclic array (where -1 is the last value)
	 */
	public  ReadEvent getRead(String key, int i) {
		// A negative i is served only when the buffer holds at least -i entries; for example, i =
		// -3 needs three stored reads. A non-negative i always passes this size check once the key
		// exists.
		synchronized(tree) {
			HistoryTree ht = tree.get(key);
			if (ht != null && ht.getSize() >= -i) {
				ReadEvent re = ht.get(i);
				if (trackedEpcs.contains(key)) {
					log.info("getRead() tracked epc "+key+" has "
							+ re.getFirst().getLength()
							+ " antennas at position: "+i);
				}
				return re;
			}
		}
		
		if (trackedEpcs.contains(key)) {
			log.info("getRead() tracked epc "+key+" has no history at "
					+ "position: "+i);
		}
		
		return null;
	}

	/**
	 * The first read older than the specified timestamp
	 */
	public ReadEvent getRead(String key,long timestamp) {
		synchronized(tree) {
			HistoryTree ht = tree.get(key);
			if (ht != null) {
				// Gives the newest read whose timestamp is strictly below the given one, or null
				// when no stored read is older.
				ReadEvent re = ht.get(timestamp);
				if (re != null && trackedEpcs.contains(key)) {
					log.info("getRead() tracked epc "+key+" has "
							+re.getFirst().getLength()
							+" antennas at timestamp: "+timestamp);
				}
				return re;
			}
		}
		if (trackedEpcs.contains(key)) {
			log.info("getRead() tracked epc "+key+" has history older than: "
					+ timestamp);
		}
		return null;
	}

	public List<ReadEvent> getRead(String key,long ts1, long ts2) {
		synchronized(tree) {
			HistoryTree ht = tree.get(key);
			if (ht != null) {
				// A key never seen gives null, while a known key with nothing older than ts1 gives
				// an empty list.
				return ht.get(ts1, ts2);
			}
			return null;
		}
	}
	
	public void update(ReadEvent event, long timestamp,KeyResolver resolver) {
		synchronized(tree) {
			// The buffer is keyed by resolve, but the tracking check tests the resolver's getEpc
			// value instead.
			String key = resolver.resolve(event);
			
			if (trackedEpcs.contains(resolver.getEpc(event))) {
				log.info("update() tracked epc["
						+key
						+"] has "
						+event.getFirst().getLength()
						+" antennas");
			}
			
			HistoryTree ht = tree.get(key);
			
			// Buffers are created lazily, one per distinct key, and this class never removes them
			// from the map.
			if (ht == null) {
				ht = new HistoryTree(depth);
				tree.put(key, ht);
			}
			
			ht.add(event, timestamp);
		}
	}

	public void update(Inventory inv, long timestamp) {
		update(inv, timestamp, EPCKeyResolver.RESOLVER);
	}

	public void update(Inventory inv, long timestamp,KeyResolver resolver) {
		// Every inventory item is stored under the same timestamp, with one update call and one
		// lock acquisition per item.
		for (ReadEvent re : inv.getItems().values()) {
			update(re, timestamp, resolver);
		}
	}

	/**
	 * Pairs two cyclic arrays of equal capacity that are always appended together, so the read and
	 * the timestamp at the same position come from one update.
	 */
	private static class HistoryTree {
		private CyclicArray<ReadEvent> events;
		private CyclicArray<Long> times;

		protected HistoryTree(int depth) {
			events = new CyclicArray<ReadEvent>(depth);
			times = new CyclicArray<Long>(depth);
		}

		protected synchronized void add(ReadEvent re, long ts)  {
			events.add(re);
			times.add(ts);
		}

		protected int getSize() {
			return events.getSize();
		}

		@SuppressWarnings("unchecked")
		protected synchronized ReadEvent get(int index) {
			return events.get(index);
		}

		protected synchronized ReadEvent get(long ts) {
			int index = getIndex(ts);
			// Zero is getIndex's not-found marker, so no read is returned when every stored
			// timestamp is at or after ts.
			if (index == 0) return null;
			return get(index);
		}

		protected synchronized List<ReadEvent> get(long ts1, long ts2) {
			List<ReadEvent> l = new ArrayList<ReadEvent>();
			int index = getIndex(ts1);
			int index2 = getIndex(ts2);
			// When no read is older than ts1, the result is an empty list.
			if (index == 0) return l;
			Object[] oo = events.get(index,index2-index);
			for (Object o : oo) {
				l.add((ReadEvent)o);
			}
			return l;
		}

		/**
		 * Walks from position -1 toward older entries and returns the first position whose
		 * timestamp is strictly less than ts, or 0 if there is none. Example: stored times 100,
		 * 200, 300 with 300 at -1 and ts 250. Position -1 holds 300, which is not below 250;
		 * position -2 holds 200, so -2 is returned.
		 */
		private int getIndex(long ts) {
			int i = 0;
			while (i++ < events.getSize()) {
				if (times.get(-i).longValue() < ts) {
					return -i;
				}
			}
			return 0;
		}
	}

	@Override
	public ReadEvent getRead(ReadEvent event, int index, KeyResolver resolver) {
		return getRead(resolver.resolve(event), index);
	}

	public ReadEvent getRead(ReadEvent event, long timestamp,
			KeyResolver resolver) {
		return getRead(resolver.resolve(event), timestamp);
	}

	public List<ReadEvent> getRead(ReadEvent event, long ts1, long ts2,
			KeyResolver resolver) {
		return getRead(resolver.resolve(event), ts1, ts2);
	}
}
