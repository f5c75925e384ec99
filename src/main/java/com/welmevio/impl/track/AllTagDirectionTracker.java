/*
 * Infers the direction in which each tag, keyed by its EPC, is moving. Timestamped direction
 * values from its reads are kept in a time-bounded buffer per tag and classified periodically.
 * Both update methods map each read's antenna to a direction value through the inherited
 * orientation lookup and append it to the tag's TagStatusX buffer. A callback scheduled in onInit
 * calls resolve every refreshTime ms, and resolveReal passes a pruned snapshot of each due tag to
 * resolveAll. That applies a regression slope, a momentum sum and a weighted time average to the
 * same points and collects events for listeners. Thresholds come from configuration unless the
 * optional history holds a per-EPC, per-algorithm register.
 */
package com.welmevio.impl.track;

import com.welmevio.mutil.HexStringX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.track.TagDirectionTracker;
import com.welmevio.spec.track.TagDirectionTrackerHistory;
import com.welmevio.util.CSVUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.csv.CSVExporter;
import com.welmevio.util.csv.InMemoryCSVExporter;
import com.welmevio.util.math.LinearRegression;
import com.welmevio.util.math.SimpleLinearRegression;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;

public class AllTagDirectionTracker extends TagDirectionTrackerSupport {

  /**
   * Default for timeThreshold in ms: the quiet period a history register must exceed before a
   * non-calibration OUT result adds to it.
   */
  private static final long DEF_TIME_THRESHOLD = 60000L;

  /**
   * Per-EPC buffers keyed by the hex EPC string; entries are created on first read and dropped by
   * resolveReal once their snapshot is empty.
   */
  private Map<String, TagStatus> tags = new HashMap<String, TagStatus>();
  /**
   * Last resolution time per EPC, read by shouldResolve; TagStatusX.addData also writes the first
   * sample time here when its buffer was empty.
   */
  private Map<String, Long> resolves = new HashMap<String, Long>();

  private String regressionClass;

  private int minSamples;
  private int bufferTime;

  /**
   * One regression instance shared by every tag, which is why resolveAll clears it before loading
   * each tag's points.
   */
  private LinearRegression lr;
  private float thresholdLinear;
  private float thresholdAvgMillis;
  private float thresholdMom;
  /**
   * Reused event batch: cleared at the start of each resolveReal pass and filled by resolveAll
   * before notifyListeners.
   */
  private List<TagDirectionTracker.TagDirectionTrackerEvent> events = new ArrayList<TagDirectionTracker.TagDirectionTrackerEvent>();
  /**
   * Optional per-EPC threshold store taken from the "h" configuration object; when null, the
   * configured thresholds are always used and no feedback is recorded.
   */
  private TagDirectionTrackerHistory history = null;

  private long timeThreshold;

  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = getConfigurationHelper();
    regressionClass = ch.getString("regressionClass", "com.welmevio.util.math.SimpleLinearRegression");
    minSamples = ch.getInt("minSamples", 2);
    // Clamped to 2..20, so a configured 1 becomes 2 and 50 becomes 20.
    minSamples = MathUtil.limit(minSamples, 2, 20);
    /*
     * bufferTime: time during which points are kept in memory.
     */
    bufferTime = ch.getInt("bufferTime", 1000);
    bufferTime = MathUtil.limit(bufferTime, 500, 10000);
    // Keeps the buffer at least as long as the resolve interval so points survive until the next
    // pass, e.g. bufferTime 1000 with refreshTime 2000 becomes 2200.
    if (bufferTime < refreshTime) {
      bufferTime = refreshTime + 200;
    }

    thresholdLinear = (float) ch.getDouble("thresholdLinear", 0.0001);
    // Each threshold is clamped to a small positive floor so the "below threshold" comparisons in
    // resolveAll stay meaningful.
    thresholdLinear = (float) MathUtil.limit(thresholdLinear, 0.00000001, 1000000d);
    log.info("threshold L: " + thresholdLinear);
    thresholdMom = (float) ch.getDouble("thresholdMom", 0.0001);
    thresholdMom = (float) MathUtil.limit(thresholdMom, 0.00000001, 1000000d);
    log.info("threshold M: " + thresholdMom);
    thresholdAvgMillis = (float) ch.getDouble("thresholdAvgMillis", 30);
    thresholdAvgMillis = (float) MathUtil.limit(thresholdAvgMillis, 0.00000001, 1000000d);
    log.info("thresholdLinear: " + thresholdLinear);

    history = (TagDirectionTrackerHistory) ch.getObject("h");
    timeThreshold = ch.getLong("timeThreshold", DEF_TIME_THRESHOLD);

    // Create schedule thread
    SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
    // First run after bufferTime ms, then every refreshTime ms.
    service.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
      public String getName() {
        return this.getClass().getName() + "-thread";
      }

      public boolean callback() {
        AllTagDirectionTracker.this.resolve();
        return true;
      }
    }, bufferTime, refreshTime, TimeUnit.MILLISECONDS);

    // Reflection failures only print a trace; the null check below then falls back to
    // SimpleLinearRegression.
    try {
      lr = getLinearRegression();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    if (lr == null) {
      log.info("Regression class " + regressionClass + " could not be created, using " + SimpleLinearRegression.class.getName());
      lr = new SimpleLinearRegression();
    }
  }

  @Override
  public void stopAndResetState() {
    // Clears the stored history so learned per-EPC thresholds do not carry over into a new run.
    super.stopAndResetState();
    if (history != null) {
      history.clear();
    }
  }

  @Override
  public void resolveReal() {
    // Resolves each tracked tag at most once per refreshTime, using the wall-clock time taken once
    // so every tag in this pass is pruned against the same instant.
    events.clear();
    long now = System.currentTimeMillis();
    for (Iterator<TagStatus> it = tags.values().iterator(); it.hasNext();) {
      TagStatus st = it.next();
      if (!shouldResolve(st)) {
        continue;
      }
      String epc = st.getEPC();
      // getScreenShot drops points older than bufferTime relative to now and returns a read-only
      // copy, so resolveAll works on a stable set.
      Map<Long, Integer> points = st.getScreenShot(now);
      resolves.put(epc, now);
      if (points.size() == 0) {
        // Removing through the iterator keeps the loop valid; dropping the resolves entry too
        // makes a later read treat the tag as new.
        it.remove(); // remove from the list only if no measures.
        resolves.remove(epc);
        continue; // proceed only if there is something to resolve
      }
      resolveAll(points, now, st, events);
    }
    notifyListeners(events);
  }

  /**
   * Classifies one tag's snapshot. Each point is a timestamp and a signed direction value. Sets
   * with mixed signs produce one event each from the slope, momentum and average algorithms.
   * Example: {1000:-1, 1200:-1, 1400:1, 1600:1} gives middle 1300, m1 -400, m2 400, momentum -800
   * (IN_M), avg1 100, avg2 500 and avg -400 (IN_A, given the default threshold 30). Its regression
   * y values climb from -1300 to 1300, so a positive slope gives IN.
   */
  private void resolveAll(Map<Long, Integer> points, long now, TagStatus ts, Collection<TagDirectionTracker.TagDirectionTrackerEvent> events) {
    long oldest = Long.MAX_VALUE;
    long newest = Long.MIN_VALUE;
    for (Iterator<Long> it = points.keySet().iterator(); it.hasNext();) {
      long next = it.next();
      if (next < oldest) {
        oldest = next;
      }
      if (next > newest) {
        newest = next;
      }
    }
    // Fewer than two points emit no event at all, so with minSamples at its floor of 2 the
    // not-enough-samples branch below cannot fire.
    if (points.size() <= 1) {
      return;
    }
    boolean allPositive = true;
    boolean allNegative = true;
    // Midpoint of the observed span, e.g. oldest 1000 and newest 1600 give 1300; momentum arms are
    // measured from here.
    long middle = (newest + oldest) / 2;
    if (debug) {
      if (!allPositive && !allNegative) {
        System.out.println("[" + ts.getEPC() + "] older: " + oldest + " newer: " + newest + " middle: " + middle);
      }
    }

    //momentum
    float m1 = 0;
    float m2 = 0;

    //average
    int p1 = 0, p2 = 0;
    float avg1 = 0;
    float avg2 = 0;

    for (Map.Entry<Long, Integer> e : points.entrySet()) {
      // Positive values add arm times weight to m1 and weighted offset from oldest to avg2.
      // Negative values do the mirror into m2 and avg1 with the weight's magnitude. Zero values
      // touch neither sum nor either flag.
      if (e.getValue() > 0) {
        allPositive = false;
        m1 += (middle - e.getKey()) * e.getValue();
        avg2 += e.getValue() * (e.getKey() - oldest);
        p2++;
      }else if (e.getValue() < 0) {
        allNegative = false;
        m2 -= (middle - e.getKey()) * e.getValue();
        avg1 += -e.getValue() * (e.getKey() - oldest);
        p1++;
      }
      if (verbose) {
        System.out.println("[" + ts.getEPC() + "] partial. ts relative: " + (middle - e.getKey()) + " w: " + e.getValue()
            + " m1: " + m1 + " m2: " + m2 + " avg1: " + avg1 + " avg2: " + avg2 + " older: " + oldest + " now: " + e.getKey() + " diff: "
            + (e.getKey() - oldest));
      }
    }

    if (debug) {
      if (!allPositive && !allNegative) {
        System.out.println("AVG [" + ts.getEPC() + "] points: " + points.size() + " middle: " + middle + " m1: " + m1 + " m2: " + m2
            + " avg1: " + avg1 + " avg2: " + avg2 + " older: " + oldest + " now: " + now + " diff: " + (now - oldest));
      }
    }

    // Divides only when the sum is positive, which avoids a 0/0 NaN when one sign is absent. A sum
    // of zero stays 0 even if p1 or p2 counted points at offset 0.
    if (avg1 > 0) {
      avg1 /= p1;
    }
    if (avg2 > 0) {
      avg2 /= p2;
    }
    avg1 = Math.abs(avg1);
    avg2 = Math.abs(avg2);

    if (verbose) {
      System.out.println("MOM [" + ts.getEPC() + "] points: " + points.size() + " avg1[" + p1 + "]: " + avg1 + " avg2[" + p2 + "]: "
          + avg2 + " older: " + oldest + " now: " + now + " diff: " + (now - oldest));

      System.out.println("MOM [" + ts.getEPC() + "] points: " + points);
    }
    // The regression uses x as ms since oldest and y as the direction value scaled by middle.
    lr.clear();
    for (Long l : points.keySet()) {
      lr.addData(l - oldest, points.get(l) * middle);
    }
    if (points.size() < minSamples) {
      if (debug) {
        log.info("Samples: " + points.size() + ". Required: " + minSamples);
      }

      events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED_NOT_ENOUGH_TAGS, points.size(), 0));
    } else if (allPositive) {
      events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT_LIMIT, points.size(), 0));
    } else if (allNegative) {
      events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_LIMIT, points.size(), 0));
    } else {
      float slope = (float) lr.getSlope();
      if (debug) {
        log.info("Slope: " + slope);
      }

      // A stored register for this EPC replaces the configured slope threshold; the debug line
      // still prints the configured value.
      float effective = getThreshold(AlgType.LINEAL, ts.getEPCBytes(), thresholdLinear);
      if (Math.abs(slope) < effective) {
        if (debug) {
          log.info("UNSPECIFIED. Slope: " + slope + " threshold: " + thresholdLinear);
        }
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED, points.size(), slope));
        if (debug) {
          log.info("[L] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED);
        }
      } else if (slope > 0) {
        if (verbose) {
          log.info("IN. Samples: " + lr.getSamples());
        }
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.IN, points.size(), slope));
        if (debug) {
          log.info("[L] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.IN);
        }
        // Feedback receives the result's magnitude; registerFeedback acts only on OUT results.
        registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type.IN, AlgType.LINEAL, ts.getEPCBytes(), Math.abs(slope));
      } else if (slope < 0) {
        if (verbose) {
          log.info("OUT. Samples: " + lr.getSamples());
        }
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT, points.size(), slope));
        if (debug) {
          log.info("[L] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT);
        }
        registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT, AlgType.LINEAL, ts.getEPCBytes(), Math.abs(slope));
      }

      //momentum
      float m = m1 - m2;
      if (debug) {
        log.info("Momentum: " + m);
      }

      effective = getThreshold(AlgType.MOMENTUM, ts.getEPCBytes(), thresholdMom);
      // The momentum sign is opposite to the slope's: a negative momentum means negative weights
      // sat after the middle less than positive ones, and maps to IN_M.
      if (Math.abs(m) < effective) {
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED_M, points.size(), m));
        if (debug) {
          log.info("[M] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED_M);
        }
      } else if (m < 0) {
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_M, points.size(), m));
        if (debug) {
          log.info("[M] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_M);
        }
        registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type.IN, AlgType.MOMENTUM, ts.getEPCBytes(), Math.abs(m));
      } else if (m > 0) {
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT_M, points.size(), m));
        if (debug) {
          log.info("[M] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT_M);
        }
        registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT, AlgType.MOMENTUM, ts.getEPCBytes(), Math.abs(m));
      }

      //average
      float avg = avg1 - avg2;
      if (debug) {
        log.info("Avg: " + avg);
      }

      effective = getThreshold(AlgType.AVERAGE, ts.getEPCBytes(), thresholdAvgMillis);
      // The average difference is compared in ms: avg1 minus avg2 is how much earlier the
      // negative-weighted reads centred than the positive ones, and negative maps to IN_A.
      if (Math.abs(avg) < effective) {
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED_A, points.size(), avg));
        if (debug) {
          log.info("[A] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.UNSPECIFIED_A);
        }
      } else if (avg < 0) {
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_A, points.size(), avg));
        if (debug) {
          log.info("[A] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.IN_A);
        }
        registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type.IN, AlgType.AVERAGE, ts.getEPCBytes(), Math.abs(avg));
      } else if (avg > 0) {
        events.add(createEvent(ts.getEPC(), TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT_A, points.size(), avg));
        if (debug) {
          log.info("[A] resolved to " + TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT_A);
        }
        registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT, AlgType.AVERAGE, ts.getEPCBytes(), Math.abs(avg));
      }
    }
  }

  /**
   * Records a threshold of 1.01 times the result's magnitude, e.g. slope 0.5 stores 0.505. During
   * calibration every OUT result is recorded. Otherwise a result is recorded only when a register
   * already exists and its last occurrence is older than timeThreshold.
   */
  private void registerFeedback(TagDirectionTracker.TagDirectionTrackerEvent.Type eventType, AlgType type, byte[] epcBytes, float threshold) {
    if (TagDirectionTracker.TagDirectionTrackerEvent.Type.OUT.equals(eventType) && history != null) {
      TagDirectionTrackerHistory.Register r = history.getForEPC(epcBytes, type);
      if (isCalibrationPhase()) {
        if (debug) {
          log.info("[CALIBRATION] Added data registry for EPC[" + HexStringX.printHex(epcBytes) + "," + type + "] threshold " + threshold);
        }
        history.addData(epcBytes, type, System.currentTimeMillis(), threshold * 1.01f);
      } else if (r != null && System.currentTimeMillis() - r.getLastOcurrence() > timeThreshold) {
        if (debug) {
          log.info("[FEEDBACK] Added data registry for failed resolution EPC[" + HexStringX.printHex(epcBytes)+","+type + "] threshold "
              + threshold);
        }
        history.addData(epcBytes, type, System.currentTimeMillis(), threshold * 1.01f);
      }
    }
  }

  /**
   * Returns the register's maximum threshold when history has one for this EPC and algorithm,
   * otherwise the configured default.
   */
  private float getThreshold(AlgType algType, byte[] epcBytes, float def) {
    if (algType != null && history != null) {
      TagDirectionTrackerHistory.Register reg = history.getForEPC(epcBytes, algType);
      if (reg != null) {
        if (debug) {
          log.info("Recovered registry for EPC[" + HexStringX.printHex(epcBytes) + "," + algType + "] " + reg);
        }
        return reg.getMaxThreshold();
      }
    }
    return def;
  }

  /**
   * A missing entry means resolve now. Otherwise the tag waits until more than refreshTime ms has
   * passed since the stored time. Example: first read at 10000 with refreshTime 1000 is first
   * resolved after 11000.
   */
  private boolean shouldResolve(TagStatus st) {
    Long l = resolves.get(st.getEPC());
    if (l == null) {
      return true;
    }
    return (System.currentTimeMillis() - l) > refreshTime;
  }

  @Override
  public void update(Collection<TagData> events) {
    this.buildDevice();
    boolean acquired = false;
    try {
      sem.acquire();
      acquired = true;
      for (TagData td : events) {
        TagStatus ts = tags.get(td.getEPC());
        if (ts == null) {
          ts = new TagStatusX(td.getEPCBytes(), this);
          tags.put(td.getEPC(), ts);
          if (verbose) {
            log.info("[" + this.getClass().getName() + "] Tracking new epc: " + td.getEPC());
          }
        }

        if (verbose) {
          log.info("[" + this.getClass().getName() + "] inner reads: " + td.getLength());
        }

        for (int i = 0; i < td.getLength(); i++) {
          // The antenna key selects the direction value from orientation; the read's TIME_STAMP
          // becomes the point's key.
          int dir = orientation.get(getAntennaKey(td, i));
          long time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP, i);
          ts.addData(time, dir);
          if (verbose) {
            log.info("[" + this.getClass().getName() + "] Added data to epc: " + td.getEPC());
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Releasing only after a successful acquire keeps the permit count from growing when acquire
      // is interrupted.
      if (acquired) {
        sem.release();
      }
    }
  }

  @Override
  public void update(TagData td) {
    this.buildDevice();
    boolean acquired = false;
    try {
      sem.acquire();
      acquired = true;
      TagStatus ts = tags.get(td.getEPC());
      if (ts == null) {
        ts = new TagStatusX(td.getEPCBytes(), this);
        tags.put(td.getEPC(), ts);
        if (verbose) {
          log.info("[" + this.getClass().getName() + "] Tracking new epc: " + td.getEPC());
        }
      }

      if (verbose) {
        log.info("[" + this.getClass().getName() + "] inner reads: " + td.getLength());
      }
      for (int i = 0; i < td.getLength(); i++) {
        int dir = orientation.get(getAntennaKey(td, i));
        long time = (Long) td.getDataForId(TagDataValueId.TIME_STAMP, i);
        ts.addData(time, dir);
        if (verbose) {
          log.info("[" + this.getClass().getName() + "] Added data to epc: " + td.getEPC());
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

  private LinearRegression getLinearRegression() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Needs a public no-argument constructor on the configured class.
    return ((LinearRegression) Class.forName(regressionClass).newInstance());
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

  /**
   * Per-tag buffer contract: addData appends a point, getScreenShot prunes and copies, and
   * getFirstSampleTime reflects the latest snapshot.
   */
  public static interface TagStatus {
    public void addData(long time, int direction);

    public void updateLastEvent(TagDirectionTracker.TagDirectionTrackerEvent.Type type);

    public TagDirectionTracker.TagDirectionTrackerEvent.Type getLastEvent();

    public String getEPC();

    public byte[] getEPCBytes();

    public Map<Long, Integer> getScreenShot(long now);

    public long getFirstSampleTime();
  }

  private static class TagStatusX implements TagStatus {
    String epc;

    byte[] epcBytes;

    long firstSampleTime;

    /**
     * Keyed by timestamp in insertion order; a second read with the same timestamp overwrites the
     * earlier direction value.
     */
    Map<Long, Integer> points = new LinkedHashMap<Long, Integer>();

    private TagDirectionTracker.TagDirectionTrackerEvent.Type type;

    /**
     * Running total of snapshot sizes, used only in the verbose output.
     */
    private int totalPoints;

    private AllTagDirectionTracker tracker;

    public TagStatusX(byte[] epcBytes, AllTagDirectionTracker tracker) {
      this.epcBytes = epcBytes;
      this.epc = HexStringX.printHex(epcBytes);
      this.tracker = tracker;
    }

    /**
     * Prunes against the incoming sample's time, not wall clock; with bufferTime 1000, a point at
     * 4000 is dropped when a read at 5001 arrives.
     */
    public void addData(long ts, int y) {
      for (Iterator<Long> it = points.keySet().iterator(); it.hasNext();) {
        if (it.next() + tracker.bufferTime < ts) {
          it.remove();
        }
      }
      // An empty buffer means this read starts a new burst, so its time seeds resolves and the tag
      // is not resolved until refreshTime after it.
      if (points.size() == 0) {
        tracker.resolves.put(epc, ts);
      }

      points.put(ts, y);
    }

    public Map<Long, Integer> getScreenShot(long now) {
      Map<Long, Integer> tmp = new LinkedHashMap<Long, Integer>();
      // Reset on every snapshot; it stays Long.MAX_VALUE when no point survives pruning.
      firstSampleTime = Long.MAX_VALUE;
      for (Iterator<Long> it = points.keySet().iterator(); it.hasNext();) {
        long next = it.next();
        // Prunes the live buffer in place against now; survivors go into the copy so callers never
        // touch the live map.
        if (next + tracker.bufferTime < now) {
          it.remove();
        } else {
          tmp.put(next, points.get(next));
          if (next < firstSampleTime) {
            firstSampleTime = next;
          }
        }
      }

      totalPoints += tmp.size();

      if (tracker.verbose) {
        StringBuffer sb = new StringBuffer();
        sb.append("[" + epc + "] original points: " + points.size());
        sb.append(" final points: " + tmp.size());
        sb.append(" total: " + totalPoints);
        sb.append(" older: " + firstSampleTime);
        sb.append(" now: " + now);
        sb.append(" diff: " + (now - firstSampleTime));
        sb.append(" direction: " + tmp.values());
        System.out.println(sb.toString());
      }

      return Collections.unmodifiableMap(tmp);
    }

    public String getEPC() {
      return epc;
    }

    public byte[] getEPCBytes() {
      return epcBytes;
    }

    @Override
    public void updateLastEvent(TagDirectionTracker.TagDirectionTrackerEvent.Type type) {
      this.type = type;
    }

    @Override
    public TagDirectionTracker.TagDirectionTrackerEvent.Type getLastEvent() {
      return type;
    }

    @Override
    public long getFirstSampleTime() {
      return firstSampleTime;
    }
  }

  /**
   * Selects both the history register and which configured threshold applies.
   */
  private enum AlgType {
    LINEAL, MOMENTUM, AVERAGE
  }

  /**
   * Replays recorded reads from a CSV file, using columns 1 EPC, 4 port, 5 mux, 7 timestamp and 8
   * RSSI.
   */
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
      AllTagDirectionTracker tracker = (AllTagDirectionTracker) ClassFactoryManager.getGlobal().getInstance("TAG_DIRECTION_ALG1");
      tracker.debug = true;
      tracker.verbose = true;
      long lastRead = -1;
      long diff = -1;
      long now = System.currentTimeMillis();
      log.info("Starting test.........");
      int counter = 0;
      for (Object[] row : rows) {
        String epc = (String) row[1];
        int port = Integer.parseInt((String) row[4]);
        int mux = Integer.parseInt((String) row[5]);
        int rssi = Integer.parseInt((String) row[8]);
        Date d = DateUtil.parse((String) row[7], "yyyy/MM/dd HH:mm:ss.SSS");
        long ts = d.getTime();
        // Offsets every recorded timestamp so the first row lines up with the current wall clock,
        // keeping pruning against now consistent.
        if (diff == -1) {
          diff = now - ts;
        }
        TagData td = WelmevioObjectFactory.getGlobal().createTagData(HexStringX.getArrayFromHexString(epc), ts + diff, 1, rssi, 0, 0, port, mux,
            0, null, null);
        tracker.update(td);
        if (lastRead != -1) {
          // Sleeps for the recorded gap between rows to reproduce the original pacing, e.g. rows
          // 250 ms apart wait 250 ms. A negative gap makes sleep throw and ends the replay through
          // the catch below.
          Thread.sleep(ts - lastRead);
        }
        lastRead = ts;
        counter++;
      }
      System.out.println("Counter: " + counter);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
