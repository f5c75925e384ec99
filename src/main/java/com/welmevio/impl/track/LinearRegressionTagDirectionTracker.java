/*
 * Infers whether each tracked tag is moving in or out by fitting a line to its recent
 * antenna-direction readings. update feeds each read into a per-tag TagStatusX, storing the
 * orientation value of the reading antenna under the read timestamp. resolveReal takes, for each
 * tag due for a resolve, a pruned snapshot of the last bufferTime milliseconds, regresses
 * direction against time offset from now, and classifies the fit, emitting an event only when the
 * class differs from the tag's last one. The resolves map, written by both paths, holds per-EPC
 * timestamps that gate how often a tag is resolved.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.track.TagDirectionTracker.TagDirectionTrackerEvent.Type;
import com.welmevio.util.CSVUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.collections.ByteLong2ObjectHashMap;
import com.welmevio.util.collections.Object2ObjectHashMap;
import com.welmevio.util.collections.TagDataX2ObjectHashMap;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;
import com.welmevio.util.math.LinearRegression;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.service.ServiceManager;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.HexStringX;

public class LinearRegressionTagDirectionTracker extends TagDirectionTrackerSupport
{
	
	/* tags being tracked 
	 */
	private TagDataX2ObjectHashMap<TagStatus> tags = 
		new TagDataX2ObjectHashMap.Builder<TagStatus>()
			.doUseAntenna(false).withInitialCapacity(64).build();
	
	/* contains the epc and last resolve time 
	 */
	private Object2ObjectHashMap<byte[], Long> resolves = new Object2ObjectHashMap<byte[], Long>(64, 0.5f);
	
	/**
	 * Fully qualified name of the LinearRegression implementation, instantiated reflectively in
	 * onInit.
	 */
	private String regressionClass;
	private int minSamples;
	/**
	 * Width in milliseconds of each tag's sliding sample window; samples older than this relative
	 * to the newest read or the resolve time are discarded.
	 */
	private int bufferTime;
	private LinearRegression lr;
	/**
	 * Slopes whose magnitude falls below this value are classed as no movement.
	 */
	private double threshold;
	
	public LinearRegressionTagDirectionTracker() {
		super();
	}

	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = this.getConfigurationHelper();
		regressionClass = ch.getString("regressionClass", "com.welmevio.util.math.SimpleLinearRegression");
		minSamples = ch.getInt("minSamples", 2);
		// Out-of-range settings are clamped, not rejected; e.g. minSamples 1 becomes 2 and 50
		// becomes 20.
		minSamples = MathUtil.limit(minSamples, 2, 20);
		bufferTime = ch.getInt("bufferTime", 1000);
		bufferTime = MathUtil.limit(bufferTime, 500, 20000);
		// Keeps the window longer than one refresh interval so each resolve still sees the samples
		// gathered since the previous one; e.g. bufferTime 500 with refreshTime 1000 becomes 1200.
		if (bufferTime < refreshTime)
			bufferTime = refreshTime + 200;
		threshold = ch.getDouble("threshold", 1e-6);
		threshold = MathUtil.limit(threshold, 1e-8, 1e6);
		
		log.info("threshold: " + threshold);
		
		// Only the three reflective exceptions are wrapped here; a ClassCastException from a class
		// that is not a LinearRegression propagates unwrapped.
		try {
			lr = getLinearRegression();
		} catch (InstantiationException | IllegalAccessException
				| ClassNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException("Cannot create regression class: " + regressionClass, e);
		}
	}

	@Override
	public void resolveReal() {
		final Map<Type, Set<String>> events = new HashMap<>();
		final long now = System.currentTimeMillis();
		tags.forEach(new ByteLong2ObjectHashMap.EntryConsumerWithRemove<TagStatus>() {
				@Override
				public boolean process(byte[] epc, long keyPartB, TagStatus st) {
					// checks if the tag can be resolved 
					if (!shouldResolve(st)) return false;
					
					if (verbose) {
						log.info("[" + HexStringX.printHex(epc) + "] resolving TAG_DIRECTION_ALG1");
					}
					
					// getScreenShot also drops expired samples from the tag's buffer, so this call
					// shrinks the stored state as well as reading it.
					Map<Long, Integer> points = st.getScreenShot(now);
					lr.clear();
					for (Long l : points.keySet())
						lr.addData(l - now, points.get(l));
					// Stamping now restarts the refresh gate checked by shouldResolve.
					resolves.put(epc, now);
					
					Type type = st.getLastEvent();
					
					if (lr.getSamples() == 0) {
						// Only this branch returns true, marking a tag whose buffer has emptied;
						// its resolve time is dropped too, so a returning tag waits a full refresh
						// interval from its first new sample.
						resolves.remove(epc);
						
						return true;
					} else if (lr.getSamples() < minSamples) {
						// UNSPECIFIED NOT ENOUGH DATA
						if (debug) log.info("Samples: " + lr.getSamples() + ". Required: " + minSamples);
						// Comparing with the last event suppresses repeats, so a tag staying in
						// one class emits a single event.
						if (!Type.UNSPECIFIED_NOT_ENOUGH_TAGS.equals(type)) {
							addEPC(epc, Type.UNSPECIFIED_NOT_ENOUGH_TAGS, events);
							st.updateLastEvent(Type.UNSPECIFIED_NOT_ENOUGH_TAGS);
						}
					} else if (lr.isAllNegative()) {
						// The all-negative and all-positive checks run before the slope is
						// examined, so their limit events take precedence over IN and OUT.
						if (!Type.OUT_LIMIT.equals(type)) {
							addEPC(epc, Type.OUT_LIMIT, events);
							st.updateLastEvent(Type.OUT_LIMIT);
						}
					} else if (lr.isAllPositive()) {
						if (!Type.IN_LIMIT.equals(type)) {
							addEPC(epc, Type.IN_LIMIT, events);
							st.updateLastEvent(Type.IN_LIMIT);
						}
					} else {
						double slope = lr.getSlope();
						if (debug) log.info("Slope: " + slope);
						
						// A NaN slope fails this test and both sign tests below, so it produces no
						// event and leaves the last event unchanged.
						if (Math.abs(slope) < threshold) {
							// UNSPECIFIED
							if (debug) log.info("UNSPECIFIED. Slope: " + slope + " threshold: " + threshold);
							if (!Type.UNSPECIFIED.equals(type)) {
								addEPC(epc, Type.UNSPECIFIED, events);
								st.updateLastEvent(Type.UNSPECIFIED);
							}
						} else if (slope > 0) {
							// IN
							if (verbose) log.info("IN. Samples: " + lr.getSamples());
							if (!Type.IN.equals(type)) {
								addEPC(epc, Type.IN, events);
								st.updateLastEvent(Type.IN);
							}
						} else if (slope < 0) {
							// OUT
							if (verbose) log.info("OUT. Samples: " + lr.getSamples());
							if (!Type.OUT.equals(type)) {
								addEPC(epc, Type.OUT, events);
								st.updateLastEvent(Type.OUT);
							}
						}
					}
					return false;
				}
			}
		);
		// Events are collected across all tags and handed over once per pass, grouped by type.
		notifyListeners(events);
	}
	
	private boolean shouldResolve(TagStatus st) {
		Long l = resolves.get(st.getEPC());
		if (l == null) return true;
		// A tag never resolved and never sampled resolves at once; otherwise more than refreshTime
		// ms must have passed since the stored time.
		return System.currentTimeMillis() - l > refreshTime;
	}

	@Override
	public boolean update(TagDataX td) {
		// builds the device 
		buildDevice();
		
		try {
			// The tags map ignores the antenna, so reads of one tag by different antennas share
			// one TagStatus.
			TagStatus ts = tags.get(td);
			if (ts == null) {
				ts = new TagStatusX(td.getEPC().createByteArray(), this);
				tags.put(td, ts);
				if (verbose)
					log.info("[" + getClass().getName() + "] Tracking new epc: " + td.getEPC().toHexString());
			}
			// The sample's y value is the orientation assigned to the antenna and mux combination
			// that made the read.
			int dir = orientation.get(getAntennaKey(td.getAntenna(), td.getMux1(), td.getMux2()));
			long time = td.getTimestamp();
			ts.addData(time, dir);
			if (verbose)
				log.info("[" + getClass().getName() + "] Added data to epc: " + td.getEPC().toHexString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Always returns false, whether the read was stored or an exception was printed.
		return false;
	}
	
	private static class TagStatusX implements TagStatus
	{
		byte[] epc;
		long firstSampleTime;
		Map<Long, Integer> points = new LinkedHashMap<>();
		private Type type;
		private int totalPoints;
		private LinearRegressionTagDirectionTracker tracker;
		
		public TagStatusX(byte[] epc, LinearRegressionTagDirectionTracker tracker) {
			this.epc = epc;
			this.tracker = tracker;
		}

		@Override
		public void addData(long ts, int y) {
			Iterator<Long> it = points.keySet().iterator();
			while (it.hasNext()) {
				// Pruning here is relative to the incoming timestamp rather than wall-clock time.
				if (it.next() + tracker.bufferTime < ts) it.remove();
			}
			
			// An empty buffer means the tag is new or returning after a gap; recording its first
			// sample time delays its first resolve by refreshTime.
			if (points.size() == 0) tracker.resolves.put(epc, ts);
			
			// A second sample with the same timestamp replaces the first one's direction.
			points.put(ts, y);
		}

		@Override
		public Map<Long, Integer> getScreenShot(long now) {
			Map<Long, Integer> tmp = new LinkedHashMap<>();
			// With no samples left, firstSampleTime stays Long.MAX_VALUE.
			firstSampleTime = Long.MAX_VALUE;
			Iterator<Long> it = points.keySet().iterator();
			while (it.hasNext()) {
				long next = it.next();
				if (next + tracker.bufferTime < now) {
					it.remove();
				} else {
					tmp.put(next, points.get(next));
					if (next < firstSampleTime) firstSampleTime = next;
				}
			}
			// totalPoints accumulates across calls, counting a sample once per snapshot it appears
			// in.
			totalPoints += tmp.size();
			if (tracker.debug)
				System.out.println("[" + epc + "] original points: " + points.size() + " final points: " + tmp.size() + " total: " + totalPoints + " older: " + firstSampleTime + " now: " + now + " diff: " + (now - firstSampleTime) + " direction: " + tmp.values());
			return tmp;
		}
		
		@Override
		public void update(long now) {
			// Same pruning as getScreenShot, without building a copy.
			firstSampleTime = Long.MAX_VALUE;
			Iterator<Long> it = points.keySet().iterator();
			while (it.hasNext()) {
				long next = it.next();
				if (next + tracker.bufferTime < now)
					it.remove();
				else
					if (next < firstSampleTime) firstSampleTime = next;
			}
			if (tracker.debug)
				System.out.println("[" + epc + "] points: " + points.size() + " older: " + firstSampleTime + " now: " + now + " diff: " + (now - firstSampleTime) + " direction: " + points.values());
		}

		@Override
		public byte[] getEPC() {
			return epc;
		}

		@Override
		public void updateLastEvent(Type type) {
			this.type = type;
		}

		@Override
		public Type getLastEvent() {
			return type;
		}
		
		@Override
		public long getFirstSampleTime() {
			return firstSampleTime;
		}
	}
	
	public interface TagStatus
	{
		void addData(long ts, int y);
		void updateLastEvent(Type type);
		Type getLastEvent();
		byte[] getEPC();
		void update(long now);
		Map<Long, Integer> getScreenShot(long now);
		long getFirstSampleTime();
	}

	private LinearRegression getLinearRegression() throws InstantiationException, IllegalAccessException, ClassNotFoundException 
	{
		// Class.newInstance requires an accessible no-argument constructor.
		return (LinearRegression) 
				Class.forName(regressionClass).newInstance();
	}

	public static void main(String[] args) {
		try {
			ServiceManager.getGlobal().getService("Scheduler").start();
			CSVExporter csv = new InMemoryCSVExporter() {
				public CSVExporter.CSVHeader fromString(String s) {
					return CSVUtil.Header.valueOf(s);
				}
			};
			csv.load(new File("/home/jdoe/devel/tmp/sample_in_1.csv"), false);
			List<Object[]> rows = csv.getRows();
			
			System.out.println("Test data. Sample no: " + rows.size());
			
			LinearRegressionTagDirectionTracker tracker = (LinearRegressionTagDirectionTracker) ClassFactoryManager.getGlobal().getInstance("TAG_DIRECTION_ALG1");
			
			tracker.debug = true;
			tracker.verbose = true;
			
			long lastRead = -1;
			long diff = -1;
			int r, m1;
			int dir;
			Date d;
			long ts;
			String epc;
			long now = System.currentTimeMillis();

			log.info("Starting test.........");
			
			int counter = 0;
			
			for (Object[] row : rows) {
				epc = (String) row[1];
				r = Integer.parseInt((String)row[4]);
				dir = Integer.parseInt((String)row[5]);
				m1 = Integer.parseInt((String)row[8]);
				d = DateUtil.parse((String) row[7], "yyyy/MM/dd HH:mm:ss.SSS");
				ts = d.getTime();
				
				// diff keeps the offset between the wall clock and the first record's timestamp.
				if (diff == -1) diff = now - ts;
				
				if (lastRead != -1) {
					// Sleeping for the recorded gap replays rows at their original pacing; a
					// timestamp earlier than the previous row makes Thread.sleep throw, ending the
					// loop through the outer catch.
					Thread.sleep(ts - lastRead);
				}
				lastRead = ts;
				
				counter ++;
			}
			
			System.out.println("Counter: " + counter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assigns directly; the range limits applied in onInit do not apply to values set here.
	 */
	public void setMinSamples(int minSamples) {
		this.minSamples = minSamples; 
	}

	/**
	 * The float argument is widened to the double field.
	 */
	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}
	
	/**
	 * No refreshTime adjustment or clamping is applied here, unlike in onInit.
	 */
	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@Override
	public Map toXMap() {
		return null;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
	}

	public void addHiddenAttribute(String att) {
	}

	public void addHiddenAttributes(Collection<String> atts) {
	}
}
