package com.welmevio.impl.device;

import com.welmevio.spec.device.PeopleCounterInstance;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.MathUtil;

import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

/**
 * Implementation of a PeopleCounterInstance in a OnTrace 3D Sensor device
 * 
 * Using updateAreaCount tracks in the cyclic buffer the area ratio. This value is TRANSIENT and should not be considered as an absolute value of the
 * number of people on the area. It might, as the count is transient, indicate a zero value, when in realty people are on the area.
 * 
 * updateAreaCount provides some of the internals for the areaHasActivity method, which gives consumers more resolution than using the transient count
 * instead.
 * 
 * The update line crossing method tracks IN/OUT crossings on the line.
 * 
 * @see com.welmevio.spec.device.PeopleCounterInstance
 */
public class OnTracePeopleCounterInstance extends InitializableBase implements PeopleCounterInstance {

	private static final ClassLog log = ClassLog.getClassLog("device");
	/**
	 * Debug logging defaults to on, so every update is logged unless this property turns it off.
	 */
	private static final boolean DEBUG = ConfigurationHelper.getGlobal().getBooleanX("debug",
	        "com.welmevio.peoplecounter.ontrace3D.Debug", true);

	/*
	 * Area definitions
	 */
	private static final long EVENT_TYPE_MASK = 0xF000000000000000L; // these are not indexes, actual bitmask
	/**
	 * Each buffered long packs three fields: the event type in bits 60-63, a 12-bit data value in
	 * bits 48-59 and a 48-bit millisecond timestamp in bits 0-47. A base mask extracts its field
	 * after the field is shifted down by its offset.
	 */
	private static final long EVENT_TYPE_BASE_MASK = 0xFL;           // these are not indexes, actual bitmask
	private static final long EVENT_TYPE_OFFSET = 60L;

	private static final long EVENT_DATA_MASK = 0xFFF000000000000L;  // these are not indexes, actual bitmask
	private static final long EVENT_DATA_BASE_MASK = 0xFFFL;         // these are not indexes, actual bitmask
	private static final long EVENT_DATA_OFFSET = 48L;

	private static final long EVENT_TS_MASK = 0xFFFFFFFFFFFFL;       // these are not indexes, actual bitmask

	/*
	 * Event types
	 */
	private static final int EVENT_AREA_IN = 0;
	private static final int EVENT_AREA_OUT = 1;

	/**
	 * Line entries store EVENT_LINE_IN or EVENT_LINE_OUT in the type nibble, and the queries
	 * compare against these values after shifting the nibble down.
	 */
	private static final int EVENT_LINE_IN = 2;
	private static final int EVENT_LINE_OUT = 3;

	/*
	 * Buffers keep counters
	 */
	private CyclicArrayLong nullAreaCount; // only one empty area for now
	/**
	 * Entries are added in time order from the monotonic clock. The queries walk from newest to
	 * oldest and rely on that order to stop at the first entry that is too old.
	 */
	private CyclicArrayLong nullLineCrossings;

	/**
	 * Capacity of each buffer, always a power of two.
	 */
	private int size;

	private long lastAlive = 0L;
	private long aliveTimeNanos;

	/**
	 * See {@link Initializable}
	 */
	@Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		// The configured size is rounded up to a power of two, so 100 becomes 128. The default is
		// 128.
		this.size = MathUtil.findNextPositivePowerOfTwo(ch.getIntX("buffSize", "com.welmevio.counter.BufferSize", 128));

		// The default is 600 s, stored in nanoseconds so it can be compared directly with
		// System.nanoTime().
		this.aliveTimeNanos = TimeUnit.SECONDS.toNanos(ch.getLongX("aliveTimeSecs", "com.welmevio.counter.AliveTimeSecs",
		        600L));

		this.nullAreaCount = new CyclicArrayLong(this.size);
		this.nullLineCrossings = new CyclicArrayLong(this.size);

	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.PeopleCounterInstance#updateAreaCount(java.lang.String, int)
	 */
	@Override
	public void updateAreaCount(String areaID, int count) {
		// Only the single unnamed area is supported, and any non-null ID throws.
		if (areaID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		if (OnTracePeopleCounterInstance.DEBUG) {
			OnTracePeopleCounterInstance.log.info("OnTracePeopleCounterInstance.updateAreaCount() updated["
			        + areaID + "] to: " + count);
		}
		// The type nibble of area entries is never read back. Only the data and timestamp fields
		// are used.
		long value = 0x1000000000000000L; // event type nibble set to 0001
		// Only the low 12 bits of the count are kept. Values 0..4095 are stored as they are, 4097
		// is stored as 1 and -1 as 4095.
		value |= (((long)count << EVENT_DATA_OFFSET) & EVENT_DATA_MASK);
		// The timestamp is in monotonic milliseconds, not wall time, so it only compares with
		// other System.nanoTime() readings in this JVM.
		value |= ((System.nanoTime() / 1000000L) & EVENT_TS_MASK);
		this.nullAreaCount.add(value);

	}

	/**
	 * See {@link PeopleCounterInstance#updateLineCrossing(String, boolean)}
	 */
	@Override
	public void updateLineCrossing(String lineID, boolean in) {
		if (lineID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		if (OnTracePeopleCounterInstance.DEBUG) {
			OnTracePeopleCounterInstance.log.info("OnTracePeopleCounterInstance.updateLineCrossing() updated["
			        + lineID + "] to IN? " + in);
		}

		long value = (in ? EVENT_LINE_IN : EVENT_LINE_OUT); // event type goes into the top nibble
		value = ((value << EVENT_TYPE_OFFSET) & EVENT_TYPE_MASK) 
					| ((System.nanoTime() / 1000000L) & EVENT_TS_MASK);
		this.nullLineCrossings.add(value);

	}

	/**
	 * See {@link PeopleCounterInstance#markAlive()}
	 */
	@Override
	public void markAlive() {
		this.lastAlive = System.nanoTime();
	}

	/**
	 * See {@link PeopleCounterInstance#isAlive()}
	 */
	@Override
	public boolean isAlive() {
		// Uses the difference form that System.nanoTime() requires. This is true while the last
		// markAlive() is at most aliveTimeNanos old.
		return System.nanoTime() - this.lastAlive <= this.aliveTimeNanos;
	}

	/**
	 * Returns the latest area count, or -1 if nothing has been recorded yet.
	 */
	public int getAreaCount(String areaID) {
		if (areaID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		if (this.nullAreaCount.getSize() == 0) {
			return -1;
		}
		// get(0) is the newest entry.
		return (int) ((this.nullAreaCount.get(0) >> EVENT_DATA_OFFSET) & EVENT_DATA_BASE_MASK);
	}

	/**
	 * Returns the area count recorded before the given number of milliseconds ago, or -1 if unknown.
	 */
	public int getAreaCount(String areaID, long fromNow) {
		if (areaID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		if (this.nullAreaCount.getSize() == 0) {
			return -1;
		}
		// fromNow is in milliseconds, the same unit as the stored timestamps.
		long now = System.nanoTime() / 1000000L;
		// This is the oldest entry still held. If even this entry is newer than the cutoff, the
		// count at the cutoff is unknown.
		long firstEntry = this.nullAreaCount.get(-(this.nullAreaCount.getSize() - 1));
		long ts = (firstEntry & EVENT_TS_MASK);
		if ((now - fromNow) < ts) {
			return -1;
		}

		// Returns the first entry strictly older than the cutoff, which is the count in effect at
		// that moment. Example: counts 1,2,3,4,2,1,0 written 100 ms apart, with the last one 100
		// ms old. With fromNow 150 the 0 is skipped and the 1 written 200 ms ago is returned.
		for (int i = 0; i < this.nullAreaCount.getSize(); i++) {
			long entry = this.nullAreaCount.get(-i);
			long entryTs = (entry & EVENT_TS_MASK);
			if (entryTs < (now - fromNow)) {
				return (int) ((entry >> EVENT_DATA_OFFSET) & EVENT_DATA_BASE_MASK);
			}
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.PeopleCounterInstance#areaHasActivity(java.lang.String, long, long)
	 */
	@Override
	public AreaActivity areaHasActivity(String areaID, long start, long end) {
		if (areaID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		// start and end are milliseconds before now, with start the older bound, so start must be
		// at least end. An empty window gives NONE and a reversed window throws.
		if (end == start) {
			return AreaActivity.NONE;
		} else if (end > start) {
			throw new IllegalArgumentException();
		}
		// An empty buffer gives UNINITIALIZED, which is distinct from NONE.
		if (this.nullAreaCount.getSize() == 0) {
			return AreaActivity.UNINITIALIZED;
		}
		long now = System.nanoTime() / 1000000L;
		// Entries newer than end are skipped. Any positive count at or beyond end means activity,
		// including one older than start, since that count was still in effect when the window
		// opened. The first zero older than start ends the search. With the sample data, (300, 0)
		// finds the 1 at 200 ms and gives ACTIVITY, while (50, 0) meets the 0 at 100 ms and gives
		// NONE.
		for (int i = 0; i < this.nullAreaCount.getSize(); i++) {
			long entry = this.nullAreaCount.get(-i);
			long entryTs = (entry & EVENT_TS_MASK);
			if ((now - entryTs) >= end) { // activity in specified range
				if (((entry >> EVENT_DATA_OFFSET) & EVENT_DATA_BASE_MASK) > 0L) { // any positive value indicates
					                                                              // activity
					return AreaActivity.ACTIVITY;
				} else if ((now - entryTs) > start) { // in an open interval, between start and end, if nothing we
					                                  // break
					break;
				}
			}
		}
		return AreaActivity.NONE;
	}

	/**
	 * Returns the number of line crossings in the last given milliseconds, or -1 if nothing has been recorded yet.
	 */
	public int getLineCrossings(String lineID, long fromNow) {
		if (lineID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		if (this.nullLineCrossings.getSize() == 0) {
			return -1;
		}
		long now = System.nanoTime() / 1000000L;
		int counter = 0;
		// Counts IN and OUT entries newer than the cutoff. The first entry at or before the cutoff
		// ends the loop, so an entry exactly fromNow old is not counted.
		for (int i = 0; i < this.nullLineCrossings.getSize(); i++) {
			long entry = this.nullLineCrossings.get(-i);
			long entryTs = (entry & EVENT_TS_MASK);
			if (entryTs <= (now - fromNow)) {
				break;
			}
			counter++;
		}
		return counter;
	}

	/**
	 * Returns the number of IN or OUT line crossings in the last given milliseconds, or -1 if nothing has been
	 * recorded yet.
	 */
	public int getLineCrossings(String lineID, boolean in, long fromNow) {
		if (lineID != null) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
		if (this.nullLineCrossings.getSize() == 0) {
			return -1;
		}
		long now = System.nanoTime() / 1000000L;
		int counter = 0;
		// Same walk, but here an entry exactly at the cutoff is counted. Only entries whose type
		// nibble matches the requested direction add to the result.
		for (int i = 0; i < this.nullLineCrossings.getSize(); i++) {
			long entry = this.nullLineCrossings.get(-i);
			long entryTs = (entry & EVENT_TS_MASK);
			if (entryTs < (now - fromNow)) {
				break;
			}
			if (in && ((entry >> EVENT_TYPE_OFFSET) & EVENT_TYPE_BASE_MASK) == EVENT_LINE_IN) {
				counter++;

			} else if (!in && ((entry >> EVENT_TYPE_OFFSET) & EVENT_TYPE_BASE_MASK) == EVENT_LINE_OUT) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Testing purposes
	 * @param args ignored
	 */
	public static void main(String[] args) {
		try {
			OnTracePeopleCounterInstance instance = new OnTracePeopleCounterInstance();
			// onInit() is not run here, so the buffers are created directly with 128 entries.
			instance.nullLineCrossings = new CyclicArrayLong(128);
			instance.nullAreaCount = new CyclicArrayLong(128);
			System.out.println("Area count (uninitliazed): " + instance.getAreaCount(null));
			System.out.println("Area count time (uninitliazed): " + instance.getAreaCount(null, 5000));
			System.out.println("Line count (uninitliazed): " + instance.getLineCrossings(null, 5000));
			System.out.println("Line count (IN) (uninitliazed): " + instance.getLineCrossings(null, true, 5000));
			instance.updateAreaCount(null, 1);
			instance.updateLineCrossing(null, true);
			Thread.sleep(100);
			instance.updateAreaCount(null, 2);
			instance.updateLineCrossing(null, true);
			Thread.sleep(100);
			instance.updateAreaCount(null, 3);
			instance.updateLineCrossing(null, true);
			Thread.sleep(100);
			instance.updateAreaCount(null, 4);
			instance.updateLineCrossing(null, true);
			Thread.sleep(100);
			instance.updateAreaCount(null, 2);
			instance.updateLineCrossing(null, false);
			Thread.sleep(100);
			instance.updateAreaCount(null, 1);
			instance.updateLineCrossing(null, false);
			Thread.sleep(100);
			instance.updateAreaCount(null, 0);
			instance.updateLineCrossing(null, false);
			Thread.sleep(100);
			System.out.println("Area count (should be 0): " + instance.getAreaCount(null));
			System.out.println("Area count time (should be 1): " + instance.getAreaCount(null, 150));
			System.out.println("Area activity (should be true): " + instance.areaHasActivity(null, 300, 0));
			System.out
			        .println("Area activity (should be false): " + instance.areaHasActivity(null, 50, 0));
			System.out.println("Area activity (should be false): " + instance.areaHasActivity(null, 3000, 2500));
			System.out.println("Line count: " + instance.getLineCrossings(null, 5000));
			System.out.println("Line count (IN): " + instance.getLineCrossings(null, true, 5000));
			System.out.println("Line count (FALSE): " + instance.getLineCrossings(null, false, 5000));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
