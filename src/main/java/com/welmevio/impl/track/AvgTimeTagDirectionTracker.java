/*
 * Infers a tag's direction of travel from the timing of its reads on antennas with positive or
 * negative orientation values. Reads go through update into a per-tag TagStatusX buffer keyed by
 * timestamp. A scheduled task calls resolve every refreshTime ms, and resolveReal turns each due
 * buffer into a time-weighted average for each sign. It then emits a direction event only when the
 * result differs from that tag's last event. The tag map is shared between the reading and
 * resolving threads, and the inherited semaphore guards it.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

public class AvgTimeTagDirectionTracker extends TagDirectionTrackerSupport {

	public static interface TagStatus {
		boolean check(long now);
		float getAvg1();
		float getAvg2();
		boolean isAllPositive();
		boolean isAllNegative();
		void addData(long ts, int y);
		int getSamples();
		void updateLastChecked(long ts);
		void updateLastEvent(TagDirectionTrackerEvent.Type type);
		TagDirectionTrackerEvent.Type getLastEvent();
		boolean shouldRemove();
		String getEPC();
		void update(long now);
	}


	/**
	 * Holds one tag's recent (timestamp, orientation value) points and the weighted averages
	 * derived from them; update must run before the getters reflect the current buffer.
	 */
	private static class TagStatusX implements TagStatus {

		String epc;
		long lastChecked = 0;
		long totalBufferTime;
		/**
		 * Keyed by read timestamp, so a second read with the same timestamp replaces the value but
		 * keeps the entry's original position.
		 */
		Map<Long, Integer> points = new LinkedHashMap<Long, Integer>();
		private long maxTime;
		private float avg1;
		private float avg2;
		private TagDirectionTrackerEvent.Type type;
		private boolean debug;
		private boolean allPositive;
		private boolean allNegative;

		public TagStatusX(String epc, long maxTime, long totalBufferTime, boolean debug) {
			this.epc = epc;
			this.maxTime = maxTime;
			this.debug = debug;
			this.totalBufferTime = totalBufferTime;
		}

		/**
		 * Prunes relative to the incoming timestamp, not the clock: with a 1000 ms buffer, adding
		 * ts 5000 drops every key below 4000 before storing the new point.
		 */
		public void addData(long ts, int y) {

			Iterator<Long> it = points.keySet().iterator();
			while (it.hasNext()) {
				if (it.next() + totalBufferTime < ts) {
					it.remove();
				}
			}

			points.put(ts, y);
		}

		/**
		 * Due when never checked or when more than maxTime has passed; with maxTime 5000 and
		 * lastChecked 6000, now 11000 is not due and 11001 is.
		 */
		public boolean check(long now) {
			return (lastChecked == 0 || lastChecked + maxTime < now);
		}

		/**
		 * True once no points are left in the buffer window, so resolveReal drops the entry; a
		 * later read adds it again.
		 */
		public boolean shouldRemove() {
			return points.isEmpty();
		}

		public void update(long now) {

			// On an empty buffer these extremes stay at their sentinels; middle then feeds only
			// the debug output.
			long older = Long.MAX_VALUE;
			long newer = Long.MIN_VALUE;

			//clearOldValues and find reference
			Iterator<Long> it = points.keySet().iterator();
			while (it.hasNext()) {
				long next = it.next();
				if (next + totalBufferTime < now) {
					it.remove();
				} else {
					if (next < older) {
						older = next;
					}
					if (next > newer) {
						newer = next;
					}
				}
			}

			// Zero values take neither branch below, so a buffer holding only zeros leaves both
			// flags true, and resolveReal then reports OUT_LIMIT.
			allPositive = true;
			allNegative = true;


			int p1 = 0, p2 = 0;
			avg1 = 0;
			avg2 = 0;
			float middle = (newer - older)/2.0f;
			if (debug) {
				System.out.println("[" + epc + "] middle ts: " + middle);
			}

			// each point is weighted by its time offset from the oldest point
			for (Map.Entry<Long, Integer> e : points.entrySet()) {
				if (e.getValue() < 0) {
					allPositive = false;
					avg2 += (e.getValue() * (100 + (e.getKey() - older)));
					p2++;
				} else if (e.getValue() > 0) {
					allNegative = false;
					avg1 += e.getValue() * (100 + (e.getKey() - older));
					p1++;
				}
				if (debug) {
					System.out.println("[" + epc + "] relative ts: " + (e.getKey() - middle) + " weight: " + e.getValue() + " partial avg1: " + avg1 + " avg2: " + avg2);
				}
			}

			if (avg1 > 0) {
				avg1 = avg1/p1;
			}
			if (p2 > 0) {
				avg2 = avg2/p2;
			}

			// avg2 is made non-negative here so resolveReal can compare the two sides by simple
			// subtraction.
			avg1 = Math.abs(avg1);
			avg2 = Math.abs(avg2);

			if (debug) {
				System.out.println("[" + epc + "] points: " + points.size() + " avg1[" + p1 + "]: " + avg1 + " avg2[" + p2 + "]: " + avg2 + " older: " + older + " now: " + now + " diff: " + (now - older));
				System.out.println("[" + epc + "] points: " + points);
			}
		}

		public void updateLastChecked(long ts) {
			this.lastChecked = ts;
		}

		public String getEPC() {
			return epc;
		}

		public void updateLastEvent(TagDirectionTrackerEvent.Type type) {
			this.type = type;
		}

		public TagDirectionTrackerEvent.Type getLastEvent() {
			return type;
		}

		public int getSamples() {
			return points.size();
		}

		public boolean isAllPositive() {
			return allPositive;
		}

		public boolean isAllNegative() {
			return allNegative;
		}

		public float getAvg1() {
			return avg1;
		}

		public float getAvg2() {
			return avg2;
		}

	}

	/**
	 * Keyed by EPC; reads and resolveReal both touch it, so access goes through the semaphore.
	 */
	private Map<String, TagStatus> tags = new HashMap<String, TagStatus>();
	private int minSamples;
	private int bufferTime;
	private int thresholdInMillis;

	public void onInit() {

		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		minSamples = ch.getInt("minSamples", 2);
		minSamples = MathUtil.limit(minSamples, 2, 20);

		// bufferTime defines how far back points are kept and the initial delay of the scheduled
		// task.
		bufferTime = ch.getInt("bufferTime", 1000);
		bufferTime = MathUtil.limit(bufferTime, 500, 10000);

		// The window must span at least one refresh period; with refreshTime 2000 and bufferTime
		// 1000, bufferTime becomes 2200.
		if (bufferTime < refreshTime) {
			bufferTime = refreshTime + 200;
		}

		thresholdInMillis = ch.getInt("thresholdInMillis", 300);
		thresholdInMillis = MathUtil.limit(thresholdInMillis, 50, 5000);

		@SuppressWarnings("deprecation")
		SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
		// Runs resolve at a fixed rate of refreshTime ms after an initial delay of bufferTime ms;
		// returning true from the callback is what the scheduler receives on each run.
		service.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
			public String getName() {
				return getClass().getName() + "-thread";
			}
			public boolean callback() {
				resolve();
				return true;
			}
		}, bufferTime, refreshTime, TimeUnit.MILLISECONDS);


	}

	//must wrap in semaphore
	protected void resolve() {

		boolean acquired = false;
		try {

			// Uses tryAcquire so a scheduler tick is skipped, with a rate-limited log, while a
			// read batch or an earlier resolve holds the semaphore, instead of queuing ticks.
			if (sem.tryAcquire()) {
				acquired = true;
				resolveReal();
			} else {
				LogUtil.logWithTimeFrequency(getClass().getName() + "NOT", 30000, log, "Update already in progress. Perhaps the refresh time[" + refreshTime + "] is too high?", 2);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases only when this call acquired the permit, so a skipped tick never adds a
			// permit.
			if (acquired) {
				sem.release();
			}
		}

	}

	/**
	 * Visits only tags whose check passes, recomputes their averages and picks one event per tag.
	 * Each tag's last event is stored so the same event is not repeated on later ticks. Events are
	 * collected by type and delivered to the listeners in one call at the end.
	 */
	public void resolveReal() {

		Map<TagDirectionTrackerEvent.Type, Set<String>> events = new HashMap<TagDirectionTrackerEvent.Type, Set<String>>();
		long ts = System.currentTimeMillis();

		Iterator<TagStatus> it = tags.values().iterator();
		while (it.hasNext()) {

			TagStatus st = it.next();
			if (st.check(ts)) {

				st.update(ts);

				String epc = st.getEPC();

				TagDirectionTrackerEvent.Type type = st.getLastEvent();

				// Too few points inside the window gives an unspecified event before any direction
				// test. An emptied buffer always lands here, since minSamples is at least 2.
				if (st.getSamples() < minSamples) {

					if (!TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS.equals(type)) {

						addEPC(epc, TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS, events);
						st.updateLastEvent(TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS);

					}

				} else if (st.isAllNegative()) { //all reads same side of valley

					if (!TagDirectionTrackerEvent.Type.OUT_LIMIT.equals(type)) {

						addEPC(epc, TagDirectionTrackerEvent.Type.OUT_LIMIT, events);
						st.updateLastEvent(TagDirectionTrackerEvent.Type.OUT_LIMIT);

					}

				} else if (st.isAllPositive()) { //all reads same side of valley

					if (!TagDirectionTrackerEvent.Type.IN_LIMIT.equals(type)) {

						addEPC(epc, TagDirectionTrackerEvent.Type.IN_LIMIT, events);
						st.updateLastEvent(TagDirectionTrackerEvent.Type.IN_LIMIT);

					}

				} else {

					// Positive means the positive-side reads lie later on average. Example: avg1
					// 350 and avg2 300 give 50, which is below the default 300 threshold, so
					// UNSPECIFIED.
					float avg = st.getAvg1() - st.getAvg2();

					if (Math.abs(avg) < thresholdInMillis) {

						if (!TagDirectionTrackerEvent.Type.UNSPECIFIED.equals(type)) {
							addEPC(epc, TagDirectionTrackerEvent.Type.UNSPECIFIED, events);
							st.updateLastEvent(TagDirectionTrackerEvent.Type.UNSPECIFIED);
						}

					} else {

						// An avg at or below -thresholdInMillis reports IN.
						if (avg < 0) {
							if (!TagDirectionTrackerEvent.Type.IN.equals(type)) {
								addEPC(epc, TagDirectionTrackerEvent.Type.IN, events);
								st.updateLastEvent(TagDirectionTrackerEvent.Type.IN);
							}
						}

					}

					// An avg at or above thresholdInMillis reports OUT.
					if (avg >= thresholdInMillis) {
						if (!TagDirectionTrackerEvent.Type.OUT.equals(type)) {
							addEPC(epc, TagDirectionTrackerEvent.Type.OUT, events);
							st.updateLastEvent(TagDirectionTrackerEvent.Type.OUT);
						}
					}

				}

				// Stamping the check time here is what spaces this tag's next evaluation by
				// refreshTime.
				st.updateLastChecked(ts);

				if (st.shouldRemove()) {
					it.remove();
				}

			}

		}

		notifyListeners(events);
	}

	/**
	 * Blocks on the semaphore, unlike resolve, so reads are never dropped. Each layer of a TagData
	 * adds one point with that layer's timestamp and the orientation value mapped to its antenna
	 * key. An exception stops the rest of the batch.
	 */
	public void update(Collection<TagData> events) {

		boolean acquired = false;
		try {

			sem.acquire();
			acquired = true;

			for (TagData td : events) {

				String epc = td.getEPC();

				TagStatus ts = tags.get(epc);
				if (ts == null) {
					// A new status gets refreshTime as its check interval and bufferTime as its
					// window.
					ts = new TagStatusX(epc, refreshTime, bufferTime, debug);
					tags.put(epc, ts);
				}

				int n = td.getLength();
				for (int layer = 0; layer < n; layer++) {
					long time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP, layer);
					ts.addData(time, (Integer) orientation.get(getAntennaKey(td, layer)));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (acquired) {
				sem.release();
			}
		}

	}

	/**
	 * Single-read form of the batch update, with the same locking and per-layer points.
	 */
	public void update(TagData td) {


		boolean acquired = false;
		try {

			sem.acquire();
			acquired = true;

			String epc = td.getEPC();

			TagStatus ts = tags.get(epc);
			if (ts == null) {
				ts = new TagStatusX(epc, refreshTime, bufferTime, debug);
				tags.put(epc, ts);
			}

			int n = td.getLength();
			for (int layer = 0; layer < n; layer++) {
				long time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP, layer);
				ts.addData(time, (Integer) orientation.get(getAntennaKey(td, layer)));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (acquired) {
				sem.release();
			}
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

	/**
	 * Exercises TagStatusX alone with a 5000 ms check interval and a 30000 ms window. The final
	 * update at 400000 empties the buffer, so both averages drop to 0.
	 */
	public static void main(String[] args) {
		try {

			TagStatusX ts = new TagStatusX("000001", 5000, 30000, true);
			ts.addData(10000, -1);
			ts.addData(20000, 1);
			ts.addData(29998, 1);
			ts.addData(35000, 1);

			if (ts.check(6000)) {
				System.out.println("Checking 6000");
				ts.updateLastChecked(6000);
			}

			if (ts.check(7000)) {
				System.out.println("Checking 6000");
				ts.updateLastChecked(6000);
			}

			if (ts.check(11001)) {
				System.out.println("Checking 11001");
				ts.updateLastChecked(11001);
			}

			ts.update(29999);

			float avg1 = ts.getAvg1();
			float avg2 = ts.getAvg2();

			System.out.println("slope[" + (avg2 - avg1 < 0 ? "OUT" : "IN") + "] ");

			ts.addData(37000, -1);
			ts.update(40001);

			avg1 = ts.getAvg1();
			avg2 = ts.getAvg2();
			System.out.println("slope[" + (avg2 - avg1 < 0 ? "OUT" : "IN") + "]");

			ts.update(400000);

			avg1 = ts.getAvg1();
			avg2 = ts.getAvg2();
			System.out.println("slope[" + (avg2 - avg1 < 0 ? "OUT" : "IN") + "]");


		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
