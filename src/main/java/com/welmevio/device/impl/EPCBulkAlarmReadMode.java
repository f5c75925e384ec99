/*
 * Detects bulk reading of EAS tags. A StateEngine keeps the distinct EPCs seen within a sliding
 * time window. It moves to ALARM when their count reaches bulkTagNumber within bulkTagTime, or to
 * ALARM_REPLENISHMENT when a replenishment count is set and reached first. Settings come from the
 * configuration in onInit or from an XML map in fromXMap, and both end in initState, which builds
 * the throughput counters that isUnique needs. start must run before readings arrive, because it
 * builds fresh engines and clears the inherited caches; sendAlarmEvents turns alarm tags into
 * TagAlarmEvents, and mute suspends alarms for muteTime minutes.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.event.EventBaseSetter;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceNotifier;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.CyclicArray;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The EPC Bulk alarm mode works by trying to detect when we are bulking EAS tags.
 * The devices is trying to detect when more than 'x' amount of tags are received during
 * 't' amount of time.
 * 
 */
public class EPCBulkAlarmReadMode extends EPCAlarmReadModeSupport
    implements
        RFIDDeviceCallback {

  /**
   * Defaults: 3 distinct tags whose timestamps fall within 1500 of each other put the main engine
   * into ALARM.
   */
  private static final int DEF_BULK_TAG_NUMBER = 3;
  private static final int DEF_BULK_TAG_TIME = 1500;
  
  /**
   * A level of -1 is not above zero, so with both defaults initState creates no throughput
   * counters.
   */
  private static final int DEF_BULK_TAG_TP_LEVEL = -1;
  private static final int DEF_BULK_UTAG_TP_LEVEL = -1;
  
  /**
   * rpTagNumber -1 leaves the replenishment engine off, since start builds stateRP only when
   * rpTagNumber > 0; muteTime counts minutes because mute schedules with TimeUnit.MINUTES.
   */
  private static final int DEF_RP_TAG_NUMBER = -1;
  private static final int DEF_RP_TAG_TIME = 10000;
  private static final int DEF_RP_MUTE_TIME = 30;
  private static final boolean DEF_BULK_WAIT_TIME = false;
  
  private int bulkTagNumber;
  private int bulkTagTime;
  
  private boolean bulkWaitTime;
  
  /**
   * state uses bulkTagNumber/bulkTagTime with rpTagNumber as its replenishment threshold; stateRP
   * counts rpTagNumber tags within rpTagTime and is null when rpTagNumber <= 0.
   */
  private StateEngine state;
  private StateEngine stateRP;
  
  private byte[] alarmMaskByte;
  
  private ThroughputX tagsThroughput;
  private ThroughputX uniqueThroughput;
  private int tagTPLevel;
  private int uniqueTagTPLevel;
  
  private int rpTagNumber;
  private int rpTagTime;
  private int muteTime;
  
  private long lastTPCheck = 0L;
  
  /**
   * Pending re-enable task from mute; its callback sets alarmsEnabled back to true on the
   * scheduler's thread.
   */
  private ScheduledFuture<?> enableTask;
  private boolean alarmsEnabled = true;
  
  public EPCBulkAlarmReadMode() {
    super(null);
    throw new RuntimeException("TO_BE_PORTED_TO_2.5");
  }

  public void onInit() {
    super.onInit();
    {
      ConfigurationHelper ch = getConfigurationHelper();
      
      // Missing keys fall back to the DEF_ constants; toXMap writes and fromXMap reads the same
      // keys.
      bulkTagNumber = ch.getInt("bulkTagNumber", DEF_BULK_TAG_NUMBER);
      bulkTagTime = ch.getInt("bulkTagTime", DEF_BULK_TAG_TIME);
      bulkWaitTime = ch.getBoolean("bulkWaitTime", DEF_BULK_WAIT_TIME);
      
      tagTPLevel = ch.getInt("tagTPLevel", DEF_BULK_TAG_TP_LEVEL);
      uniqueTagTPLevel = ch.getInt("uniqueTagTPLevel", DEF_BULK_UTAG_TP_LEVEL);
      
      rpTagNumber = ch.getInt("rpTagNumber", DEF_RP_TAG_NUMBER);
      rpTagTime = ch.getInt("rpTagTime", DEF_RP_TAG_TIME);
      muteTime = ch.getInt("muteTime", DEF_RP_MUTE_TIME);
    }
    
    // Must follow the reads above, because initState decides from rpTagTime and the two levels.
    initState();
  }
  
  private void initState() {
    // Both counters span rpTagTime: with rpTagTime 10000 and tagTPLevel 5 they are built, and with
    // both levels at -1 they are not.
    if(rpTagTime > 0 && (tagTPLevel > 0 || uniqueTagTPLevel > 0)) {
      tagsThroughput = ThroughputX.getThroughput(rpTagTime);
      uniqueThroughput = ThroughputX.getThroughput(rpTagTime);
    }
  }
  
  public void start() throws DeviceException {
    // Starts from an empty read history so tags seen before a restart cannot count toward
    // duplicates or filters.
    this.timeCache.clear();
    this.timeCacheTID.clear();
    this.timeFilterRepeats.clear();
    this.timeReadCache.clear();
    this.timeFilterListCache.clear();
    
    // Cancelling a pending unmute keeps an earlier mute from firing after the restart; alarms are
    // enabled at once instead.
    if(enableTask != null)
      enableTask.cancel(true);
    
    alarmsEnabled = true;
    // A new engine drops every tag and state from the previous run.
    state = new StateEngine(bulkTagNumber, bulkTagTime, rpTagNumber, bulkWaitTime);
    
    if(rpTagNumber > 0) {
      stateRP = new StateEngine(rpTagNumber, rpTagTime, -1, false);
      
      // The counters are cleared only when the replenishment engine is in use.
      if(tagsThroughput != null)
        tagsThroughput.clear();
      if(uniqueThroughput != null)
        uniqueThroughput.clear();
    }
    else
      stateRP = null;
    
    super.start();
  }

  protected void init() {
    super.init();
  }
  
  /**
   * Holds up to 200 recent reads as {nanoTime stamp, EPC bytes}; only isUnique reads it.
   */
  CyclicArray<Object[]> q = new CyclicArray<Object[]>(200);
  
  /**
   * Records the EPC, then scans earlier entries by negative offset. It returns false on the first
   * byte-equal EPC. The scan stops at a null entry or at one older than uniqueThroughput's time
   * window. Needs uniqueThroughput, which initState builds only when rpTagTime > 0 and a TP level
   * is above zero.
   */
  private boolean isUnique(byte[] epc) {
    long now = System.nanoTime();
    boolean ret = true;
    q.add(new Object[] {now, epc});
    
    // The scan starts at offset 1 and covers at most the stored entries, capped by the ring's 200.
    int n = Math.min(q.getMaxSize(), q.getSize());
    for(int i=1; i< n; i++) {
      Object[] obj = q.get(-i);
      if(obj != null) {
        // Entries are in time order, so once one is outside the window all further ones are too.
        if(now-(Long)obj[0] > uniqueThroughput.getTimeWindowNs()) {
          break;
        }
        if(ByteUtil.isEquals((byte[])obj[1], epc)) {
          ret = false;
          break;
        }
      }
      else {
        break;
      }
    }
    return ret;
  }
  
  private void mute() {
    // Alarms stay off until the scheduled task runs; with no "Scheduler" service nothing here
    // turns them back on except start.
    alarmsEnabled = false;
    
    SchedulerService ss = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
    if(ss != null) {
      // Only the newest mute's timer survives, so the silence ends muteTime minutes after the last
      // mute.
      if(enableTask != null)
        enableTask.cancel(true);
      
      enableTask = ss.scheduleTask(new SchedulerServiceCallback() {
        
        public String getName() {
          return "UNMUTE_TASK";
        }
        
        public boolean callback() {
          log.info("Re-neabling alarms");
          alarmsEnabled = true;
          return true;
        }
      }, muteTime, TimeUnit.MINUTES);
    }
  }
  
  
  List<Tuple<String,Byte>> alarmTags = new ArrayList<Tuple<String,Byte>>();
  /**
   * Error events are consumed by handleErrorEvents. Other events go to the device when it is an
   * RFIDDeviceCallback. A warning is logged whenever the device is not a DeviceNotifier, even
   * after forwarding.
   */
  public void callback(Event event) {
    if(handleErrorEvents(event))
      return;

    if(this.device instanceof RFIDDeviceCallback)
      ((RFIDDeviceCallback)this.device).callback(event);
    if(!(this.device instanceof DeviceNotifier))
      log.warn("Device[" + this.device.getID() + "] parent is of invalid type: " + this.device.getClass().getName());
  }
  
  /**
   * Sends nothing for an empty list or when post-processing is disabled for this device id (absent
   * means false). Otherwise each (EPC, antenna) pair becomes one TAG_ALARM event of type BULK_EAS.
   */
  private void sendAlarmEvents(List<Tuple<String,Byte>> alarmTags) throws Exception {
    if(alarmTags.size() > 0) {
      if(!ObjectHelper.figureOutBoolean(disablePostProcessing.get(device.getID()), false, false)) {

        // One timestamp for the whole batch, so all events of one alarm carry the same time.
        long now = System.currentTimeMillis();
        long id = 0l;
        
        for(Tuple<String,Byte> epcAndAntenna : alarmTags) {
        
          TagAlarmEvent tEvent = (TagAlarmEvent) AdvanNetManager.getGlobal().getEventManagement().createEvent(TagAlarmEvent.class, DeviceEvent.EventType.TAG_ALARM);
          tEvent.setEPC(epcAndAntenna.getA());
          tEvent.setAntennaPort(epcAndAntenna.getB());
          
          ((EventBaseSetter) tEvent).setTimeStamp(now);
          tEvent.setDeviceId(this.device.getDeviceID());
          tEvent.setAlarmType(AlarmEvent.AlarmType.BULK_EAS);
          
          // All events of the same bulk alarm share the first event's alarm id
          if(id == 0l)
            id = tEvent.getAlarmID();
          else
            tEvent.setAlarmID(id);
          
          // Each event is queued with the inherited alarmEventsSpecs.
          AdvanNetManager.getGlobal().getEventManagement().queueEvent(tEvent, alarmEventsSpecs);
        }
      }
    }
  }
  
  @Override
  public Map toXMap() {
    Map m = super.toXMap();
    
    XMLMarshallableUtil.setInt(m, "bulkTagNumber", bulkTagNumber);
    XMLMarshallableUtil.setInt(m, "bulkTagTime", bulkTagTime);
    XMLMarshallableUtil.setBoolean(m, "bulkWaitTime", bulkWaitTime);
    XMLMarshallableUtil.setInt(m, "tagTPLevel", tagTPLevel);
    XMLMarshallableUtil.setInt(m, "uniqueTagTPLevel", uniqueTagTPLevel);
    XMLMarshallableUtil.setInt(m, "rpTagNumber", rpTagNumber);
    XMLMarshallableUtil.setInt(m, "rpTagTime", rpTagTime);
    XMLMarshallableUtil.setInt(m, "muteTime", muteTime);
    
    return m;
  }
  
  @Override
  public void fromXMap(Map m) throws InvalidFormatException {
    // Base settings load first; this class only adds its own keys.
    super.fromXMap(m);
    
    bulkTagNumber = XMLMarshallableUtil.getInt(m, "bulkTagNumber", DEF_BULK_TAG_NUMBER);
    bulkTagTime = XMLMarshallableUtil.getInt(m, "bulkTagTime", DEF_BULK_TAG_TIME);
    // An absent key resets bulkWaitTime to the default rather than keeping the current value.
    if(m.containsKey("bulkWaitTime"))
      bulkWaitTime = XMLMarshallableUtil.getBoolean(m, "bulkWaitTime", DEF_BULK_WAIT_TIME);
    else
      bulkWaitTime = DEF_BULK_WAIT_TIME;
    
    tagTPLevel = XMLMarshallableUtil.getInt(m, "tagTPLevel", DEF_BULK_TAG_TP_LEVEL);
    uniqueTagTPLevel = XMLMarshallableUtil.getInt(m, "uniqueTagTPLevel", DEF_BULK_UTAG_TP_LEVEL);
    
    rpTagNumber = XMLMarshallableUtil.getInt(m, "rpTagNumber", DEF_RP_TAG_NUMBER);
    rpTagTime = XMLMarshallableUtil.getInt(m, "rpTagTime", DEF_RP_TAG_TIME);
    muteTime = XMLMarshallableUtil.getInt(m, "muteTime", DEF_RP_MUTE_TIME);
    
    // Rebuilds the counters so they follow the newly loaded rpTagTime and levels.
    initState();
  }
  
  /**
   * Shows only the inherited on/off times and filter mask, not the bulk settings.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(getMode().toString());
    sb.append("[");
    sb.append("on:").append(onTime);
    sb.append(",off:").append(offTime);
    sb.append(",filterMaskHex:").append(filterMaskHex);
    sb.append("]");

    return sb.toString();
  }
  
  /**
   * One sighting of an EPC; ts is the now passed to StateEngine.update and is compared against the
   * engine's time window.
   */
  private static class TimeTag {
    private String epc;
    private byte antenna;
    private long ts;
    
    private TimeTag(String epc, byte antenna, long ts) {
      super();
      this.epc = epc;
      this.antenna = antenna;
      this.ts = ts;
    }

    public String toString() {
      return epc;
    }
  }
  
  private static enum State {
    ZERO_TAG,
    TAGS,
    ALARM,
    ALARM_REPLENISHMENT
  }
  
  /**
   * Sliding-window counter of distinct EPCs. ZERO_TAG and ALARM restart from the next read; TAGS
   * accumulates; ALARM_REPLENISHMENT has no branch in update, so reads leave it unchanged.
   */
  private static class StateEngine {
    private LinkedHashMap<String, TimeTag> tags = new LinkedHashMap<String, TimeTag>();
    private State state = State.ZERO_TAG;
    
    private int number;
    private int time;
    
    private int replinishmentNumber;
    
    private boolean wait;
    
    private StateEngine(int number, int time, int replinishmentNumber, boolean wait) {
      this.replinishmentNumber = replinishmentNumber;
      this.number = number;
      this.time = time;
      this.wait = wait;
    }
    
    /**
     * Example with number 3 and time 1500: A at 0 gives TAGS{A}, B at 500 gives {A,B}, C at 1000
     * gives three tags and ALARM. The next read clears the map and starts over with that one tag.
     */
    private void update(String epc, int antenna, long now) {
      if(State.ZERO_TAG.equals(state) || State.ALARM.equals(state)) {
        tags.clear();
        tags.put(epc, new TimeTag(epc, (byte) antenna, now));
        state = State.TAGS;
      }
      else if(State.TAGS.equals(state)) {
        // This is the oldest entry by insertion. Re-reading a known EPC replaces its TimeTag,
        // refreshing its ts and moving it to the end of the order.
        String firstEPC = tags.keySet().iterator().next();
        long firstTs = tags.get(firstEPC).ts;
        
        // Drop the oldest tag once it falls out of the time window
        if(now-time > firstTs) {
          tags.remove(firstEPC);
          if(tags.size() == 0)
            reset();
          update(epc, antenna, now);
        }
        else {
          tags.remove(epc);
          tags.put(epc, new TimeTag(epc, (byte) antenna, now));
          // The replenishment threshold is checked first, so when both counts are reached the
          // state becomes ALARM_REPLENISHMENT.
          if(replinishmentNumber > 0 && tags.size() >= replinishmentNumber)
            state = State.ALARM_REPLENISHMENT;
          else if(tags.size() >= number)
            state = State.ALARM;
        }
      }
    }
    
    /**
     * Returns the live map values in insertion order, oldest first; later updates change what the
     * caller sees.
     */
    public Collection<TimeTag> getEPCs() {
      return tags.values();
    }
    
    private void reset() {
      state = State.ZERO_TAG;
      tags.clear();
    }
  }
  
  /**
   * Benchmark: it drives an engine with random EPCs 200 apart in time, times throughput hits, then
   * times isUnique on random EPCs.
   */
  public static void main(String[] args) {
    EPCBulkAlarmReadMode mode = new EPCBulkAlarmReadMode();
    mode.tagsThroughput = ThroughputX.getThroughput(10000);
    mode.uniqueThroughput = ThroughputX.getThroughput(10000);
    
    mode.state = new StateEngine(5, 10000, -1, false);
    mode.stateRP = new StateEngine(10, 10000, -1, false);
    
    final int TAG_NUMBER = 2000;
    final int TAG_SIZE_BYTES = 12;
    
    byte[][] tags = new byte[TAG_NUMBER][TAG_SIZE_BYTES];
    String[] epcs = new String[TAG_NUMBER];
    
    Random r = new Random();
    for(int i=0; i< TAG_NUMBER; i++) {
      r.nextBytes(tags[i]);
      epcs[i] = HexStringX.printHex(tags[i]);
    }
    
    long ITERATIONS = 10000000000l;
    long time = System.nanoTime();
    long now = System.currentTimeMillis() - ITERATIONS;
    
    for(long i=0; i< ITERATIONS; i ++) {
      String s = epcs[r.nextInt(TAG_NUMBER)];
      // The second identical call re-reads a known EPC in TAGS, which only refreshes its timestamp
      // and position.
      mode.state.update(s, 1, now+i*200);
      mode.state.update(s, 1, now+i*200);
    }
    
    time = System.nanoTime() - time;
    System.out.println("Total time: " + (time/1000000000l) + " sec. Time/op " + (time/ITERATIONS) + " ns");
    
    ITERATIONS = 10000000000l;
    time = System.nanoTime();
    
    for(long i=0; i< ITERATIONS; i ++) {
      mode.tagsThroughput.hit();
      short s = (short)i;
      
      // Casting to short makes s zero once every 65536 iterations, so the throughput is read that
      // often.
      if(s ==0)
        mode.tagsThroughput.getThroughput();
    }
    
    time = System.nanoTime() - time;
    System.out.println("Total time: " + (time/1000000000l) + " sec. Time/op " + (time/ITERATIONS) + " ns");
    
    byte[] epc1 = HexStringX.getArrayFromHexString("007859828748637534534545");
    byte[] epc2 = HexStringX.getArrayFromHexString("007859828748637534534544");
    
    // Each EPC is checked twice in a row, so the second call finds the first within the window.
    System.out.println("is unique? (epc1) " + mode.isUnique(epc1));
    System.out.println("is unique? (epc1) " + mode.isUnique(epc1));
    System.out.println("is unique? (epc2) " + mode.isUnique(epc2));
    System.out.println("is unique? (epc2) " + mode.isUnique(epc2));
    
    
    ITERATIONS = 100000000l;
    byte[] epc = new byte[12];
    Random r1 = new Random();
    time = System.nanoTime();
    for(long i=0; i< ITERATIONS; i ++) {
      r1.nextBytes(epc);
      boolean b = mode.isUnique(epc.clone());
      if(b)
        System.out.println("Find unique");
    }
    
    time = System.nanoTime() - time;
    System.out.println("Total time: " + (time/1000000000l) + " sec. Time/op " + (time/ITERATIONS) + " ns");
    
    
  }
}
