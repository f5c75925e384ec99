/*
 * Turns GPI events from the event management into read-trigger start and stop notifications for
 * the registered listeners. notify drops events unless the trigger is enabled and started, and
 * updates the sensor-pair state for any configured pair containing the line. On a watched line, a
 * low-to-high edge sends a start notification at once. The stop is sent by StopTask, scheduled
 * onTime milliseconds later on the global Scheduler: from the rising edge in single-shot mode,
 * otherwise from the falling edge, with a later rising edge cancelling it. guessCausalGPI and
 * guessDirection read the recorded pair states to attribute an antenna read to a line and a
 * direction.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.GPIReadTrigger;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class ADRD_Series200_GPITrigger extends ReadTriggerSupport implements GPIReadTrigger , EventListener {
    
    protected static ClassLog log = ClassLogFactory.getLog("[READ_MODE]");
    
    /**
     * Lines that raise triggers in addition to those named in the antenna map keys; null when
     * built from a ReadTriggerConf and never configured, in which case only the map counts.
     */
    protected int[] gpiLines;
    /**
     * When false, notify never fires triggers and startReading always returns false.
     */
    protected boolean high = true;
    /**
     * Global defaults (3500 ms when unset), replaced by the ReadTriggerConf values in the
     * constructor or by onInit.
     */
    private int onTime = ConfigurationHelper.getGlobal().getIntX("com.welmevio.device.trigger.OnTime","com.welmevio.device.trigger.OnTime",3500);
    private boolean singleShot= ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.device.trigger.SingleShot","com.welmevio.device.trigger.SingleShot",false);

    private SchedulerService scheduler;
    /**
     * Handle of the pending StopTask; a new one is scheduled only when this is null, cancelled or
     * done, so this field tracks at most one pending stop.
     */
    private ScheduledFuture<?> eventTask;
    
    /**
     * Makes start register with the event management only once; stop does not unregister, so a
     * later start only sets started again.
     */
    private boolean addListener = true;
    private boolean started;
    private long total = 0L;
    /**
     * One StopTask is reused; its line and flag are rewritten just before each scheduling, which
     * happens only when no stop is pending.
     */
    private StopTask stopTask = new StopTask();
    
    public ADRD_Series200_GPITrigger() {}
    
    /**
     * Conf values override the global onTime and singleShot; gpiLines stays null, so triggers come
     * only from the conf's antenna map.
     */
    public ADRD_Series200_GPITrigger(Device device, ReadTriggerConf conf,boolean enabled) {
        this.enabled = enabled;
        this.id = getClass().getName();
        this.triggerConf = conf;
        if (triggerConf!=null) {
            onTime = triggerConf.getOnTime();
            singleShot = triggerConf.isSingleShot();
        }
        setDevice(device);
        init();
    }
    
    public ADRD_Series200_GPITrigger(Device device,int[] lines,boolean enabled) {
        this.gpiLines = lines;
        this.enabled = enabled;
        this.id = getClass().getName();
        setDevice(device);
        init();
    }

    public void setDevice(Device d) {
        this.device = d;
    }
    
    /**
     * A comma list such as "1,3" gives gpiLines {1,3}; an entry that fails to parse logs a warning
     * and leaves 0 in its slot. Without the list, the single "gpiLine" key is used, defaulting to
     * 1.
     */
    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        high = ch.getBoolean("high",true);
        
        String tmp =ch.getString("gpiLines");
        if (!ObjectHelper.isVoid(tmp)) {
            List<String>l = StringUtil.toList(tmp, ",");
            gpiLines = new int[l.size()];
            for (int i = 0; i < l.size(); i++) {
                try {
                    gpiLines[i] = Integer.parseInt(l.get(i));
                } catch (NumberFormatException e) {
                    log.warn("Wrong GPI line definition: "+l.get(i));
                }
            }
        }else {
            gpiLines = new int[1];
            gpiLines[0] = ch.getInt("gpiLine",1);
        }
        // "onTime" falls back to the global OnTime setting.
        onTime = ch.getIntX("onTime","com.welmevio.device.trigger.OnTime",3500);
        singleShot= ch.getBooleanX("singleShot","com.welmevio.device.trigger.SingleShot",false);
        // The no-argument constructor does not call init, so the scheduler must be fetched here
        // before notify can schedule a stop.
        init();
        
    }

    private void init() {
        scheduler = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
    }

    /**
     * True only for a high event on a trigger set to high; any event that is not a
     * ReadTriggerEventGPI throws ClassCastException.
     */
    public boolean startReading(ReadTriggerEvent event) {
        ReadTriggerEventGPI e = (ReadTriggerEventGPI)event;
        return high && e.isHigh();
    }

    /**
     * Wraps the line and level in a one-element list that every listener receives; true means
     * start reading and false, sent from StopTask, means stop.
     */
    public void notifyListeners(int line, boolean b) {
        ReadTriggerEventGPI event = new ReadTriggerEventGPI(line,b,this);
        List<ReadTriggerEvent>list = new ArrayList<ReadTriggerEvent>();
        list.add(event);
        for (ReadTriggerListener l : listeners) {
            l.notifyReadTrigger(list);
        }
    }

    public synchronized void start() {
        if (addListener) {
            AdvanNetManager.getGlobal().getEventManagement().addListener(this, DeviceEvent.EventType.GPI);
            addListener = false;
        }
        this.started = true;
    }
    
    /**
     * Only clears started so notify drops later events; a stop already scheduled still runs and
     * notifies listeners.
     */
    public synchronized void stop() {
        started = false;
    }
    
    public synchronized void shutdown() {
        stop();
    }
    
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setIntArray(m,"gpiLines",this.gpiLines);
        XMLMarshallableUtil.setBoolean(m,"high",this.high);
        XMLMarshallableUtil.setInt(m,"onTime",this.onTime);
        XMLMarshallableUtil.setBoolean(m,"singleShot",this.singleShot);
        return m;
    }

    /**
     * Missing keys fall back as in onInit: onTime to the global OnTime or 3500, singleShot to
     * false.
     */
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        this.gpiLines = XMLMarshallableUtil.getIntArray(m,"gpiLines");
        this.high = XMLMarshallableUtil.getBoolean(m,"high");
        this.onTime = XMLMarshallableUtil.getIntX(m,"onTime","com.welmevio.device.trigger.OnTime", 3500);
        this.singleShot= XMLMarshallableUtil.getBoolean(m,"singleShot",false);
    }

    public void notify(EventBase event) {
        if (!enabled || !started) return;
        GPIEvent gpi = (GPIEvent)event;
        log.info("Received GPI event: "+gpi);
        
        // Sensor-pair tracking runs for every event on a pair line, before and regardless of the
        // high flag and gpiLines.
        Map<String, List<Integer>> map = triggerConf!=null?triggerConf.getAntennaMap():null;
        if (map!=null) {
            Iterator<String> it = map.keySet().iterator();
            while(it.hasNext()) {
                String gpis = it.next();
                // Each key is a comma list such as "2,3"; its first number is the first sensor of
                // the pair.
                List<Integer> lines =StringUtil.toIntegerList(gpis, ","); 
                if (triggerConf.isSensorPair(gpis)&&lines.contains(gpi.getLine())) {
                    updateSensorPairState(gpis,gpi.getLine(),gpi.isLowToHigh());
                }
            }
        }
        
        if (high) {
            int line = gpi.getLine();
            if (generateTrigger(line)) {
                if (gpi.isLowToHigh()) {
                    total++;
                    log.info("lowToHigh GPI detected at line: "+line +" Total high triggers: "+total);
                    if (singleShot) {
                        // In single-shot mode a rising edge while a stop is pending neither
                        // reschedules nor extends it, so reading ends onTime ms after the first
                        // edge whatever the line does.
                        if (eventTask==null || eventTask.isCancelled() || eventTask.isDone()) {
                            stopTask.setLine(line);
                            stopTask.setCancelIfHigh(false);
                            eventTask = scheduler.scheduleTask(stopTask,onTime,TimeUnit.MILLISECONDS);
                        }
                    }else {
                        if (eventTask!=null) {
                            // A rising edge cancels the stop scheduled by the previous falling
                            // edge so reading continues; cancel(false) does not interrupt a
                            // callback already running.
                            boolean cancelled = eventTask.cancel(false);
                            log.info("cancelling scheduled task[done:"+eventTask.isDone()+"] for line: "+line+". Cancel result: "+cancelled);
                        }
                    }
                    // Sent on every rising edge of a watched line, including repeats while reading
                    // is already on.
                    notifyListeners(line,true);
                
                }else {
                    if (singleShot) return;
                    log.info("highToLow GPI detected at line: "+line + " Task scheduler in: "+onTime);
                    // The stop is armed with cancelIfHigh, so with onTime 3500 a fall at t=0 ends
                    // reading at t=3500 ms unless a new rising edge cancelled the task or the line
                    // reads high again by then.
                    if (eventTask==null || eventTask.isCancelled() || eventTask.isDone()) {
                        stopTask.setLine(line);
                        stopTask.setCancelIfHigh(true);
                        eventTask = scheduler.scheduleTask(stopTask,onTime,TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * Keyed by the antenna map key; a plain HashMap written from notify and read by the guess
     * methods.
     */
    private Map<String,SensorPairStatus> sensorPairStates = new HashMap<String,SensorPairStatus>();

    private void updateSensorPairState(String gpis, int line, boolean high) {
        SensorPairStatusImpl status = (SensorPairStatusImpl)sensorPairStates.get(gpis);
        if (status==null) {
            status = new SensorPairStatusImpl(SensorPairState.NONE,System.nanoTime());
            sensorPairStates.put(gpis,status);
        }
        // Compares against the first number of the key, so key order decides which line counts as
        // the first sensor.
        boolean isFirst = StringUtil.toIntegerList(gpis, ",").get(0).intValue()==line;
        long now = System.nanoTime();
        //reset state and timestamp once the void period has elapsed
        if (status!=null && now-status.getTs()>SensorPairVoidPeriod) {
            status.state = SensorPairState.NONE;
            status.ts = System.nanoTime();
            log.info("SensorPair["+gpis+"] state moved to["+status.state+"] at: "+status.ts/1000000+" ms");
        }
        
        if (isFirst) {
            // first sensor
            if (SensorPairState.IN_START==status.state&&!high) {
                status.state = SensorPairState.IN_END;
                status.ts = System.nanoTime();
                log.info("SensorPair["+gpis+"] [IN MOV COMPLETED] state moved to["+status.state+"] at: "+status.ts/1000000+" ms");                
            }else if (high && SensorPairState.NONE==status.state) {
                status.state = SensorPairState.OUT_START;
                status.ts = System.nanoTime();
                log.info("SensorPair["+gpis+"] state moved to["+status.state+"] at: "+status.ts/1000000+" ms");
            }else if (SensorPairState.OUT_START==status.state&&high) {
                //still high: keep the state and refresh its timestamp
                status.ts = System.nanoTime();
                log.info("SensorPair["+gpis+"] state stays at["+status.state+"]  updated time to: "+status.ts/1000000+" ms");
            }
        }else {
            // second sensor
            if (SensorPairState.OUT_START==status.state&&!high) {
                status.state = SensorPairState.OUT_END;
                status.ts = System.nanoTime();
                log.info("SensorPair["+gpis+"] [OUT MOV COMPLETED] state moved to["+status.state+"] at: "+status.ts/1000000+" ms");
            }else if (high&&SensorPairState.NONE==status.state) {
                status.state = SensorPairState.IN_START;
                status.ts = System.nanoTime();
                log.info("SensorPair["+gpis+"] state moved to["+status.state+"] at: "+status.ts/1000000+" ms");
            }else if (SensorPairState.IN_START==status.state&&high) {
                //still high: keep the state and refresh its timestamp
                status.ts = System.nanoTime();
                log.info("SensorPair["+gpis+"] state stays at["+status.state+"]  updated time to: "+status.ts/1000000+" ms");
            }
        }
    }
    
    /**
     * Mutable holder whose state and ts fields the outer class writes directly.
     */
    private static class SensorPairStatusImpl implements SensorPairStatus{
        private SensorPairState state = SensorPairState.NONE; 
        private long ts = 0;
        
        public SensorPairStatusImpl(SensorPairState state,long ts) {
            this.state = state;
            this.ts = ts;
        }

        public SensorPairState getState() {
            return state;
        }

        public long getTs() {
            return ts;
        }
    }
    
    protected boolean generateTrigger(int line) {
        if (triggerConf!=null&&triggerConf.getAntennaMap()!=null) {
            Iterator<String> it = triggerConf.getAntennaMap().keySet().iterator();
            while(it.hasNext()) {
                String s = it.next();
                List<Integer> lines =StringUtil.toIntegerList(s, ","); 
                if (lines.contains(line)) return true;
            }    
        }
        if (gpiLines==null) return false;
        for (int i = 0; i < gpiLines.length; i++) {
            if (gpiLines[i]==line) return true;
        }
        return false;
    }

    /**
     * Sends the stop notification; with cancelIfHigh it first reads the current GPI level and
     * skips the stop if the line is high. If that read throws, the trace is printed and the stop
     * is still sent.
     */
    private class StopTask implements SchedulerServiceCallback{
        private int line;
        private boolean cancelIfHigh;
        
        private void setLine(int l) {
            line = l;
        }

        private void setCancelIfHigh(boolean b) {
            cancelIfHigh = b;
        }
        
        public String getName() {
            return "ADRD_Series200_GPITrigger_StopTask";
        }

        public boolean callback() {
            try {
                if (cancelIfHigh) {
                    if (device.getMCU().getGPIOManagement().getGPI(line)) {
                        log.info("Task cancelled. Line is still in "+high+" value");
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            log.info("Task notified");
            notifyListeners(line,false);
            return true;
        }
    }
    
    /**
     * Finds a sensor-pair key whose antenna list contains the antenna: outgoing states give the
     * key's first line, incoming states the second, so "2,3" in IN_END gives 3. A pair in NONE is
     * passed over; no match gives 0.
     */
    public int guessCausalGPI(int antenna) {
        if (triggerConf!=null) {
            Map<String, List<Integer>> map = triggerConf.getAntennaMap();
            if (map==null || map.size()==0) {return 0;}
            Iterator<String> it = map.keySet().iterator();
            while(it.hasNext()) {
                String gpis = it.next();
                if (!triggerConf.isSensorPair(gpis)) continue;
                List<Integer> antennas = map.get(gpis); 
                if (antennas.contains(antenna)) {
                    SensorPairStatus state = sensorPairStates.get(gpis);
                    // A matching pair with no recorded state ends the search with 0 without
                    // checking later pairs.
                    if (state==null) return 0;
                    if (state.getState()==SensorPairState.OUT_START  || state.getState()==SensorPairState.OUT_END){
                        return Integer.parseInt(gpis.split(",")[0]);
                    }else if (state.getState()==SensorPairState.IN_START||state.getState()==SensorPairState.IN_END){
                        return Integer.parseInt(gpis.split(",")[1]);
                    }
                }
            }  
        }    
        return 0;
    }

    /**
     * Same lookup as guessCausalGPI, mapping OUT states to OUTGOING, IN states to INCOMING and
     * anything else to NOT_DEFINED.
     */
    public SensorPairMovement guessDirection(int antenna) {
        if (triggerConf!=null) {
            Map<String, List<Integer>> map = triggerConf.getAntennaMap();
            if (map==null || map.size()==0) {return SensorPairMovement.NOT_DEFINED;}
            Iterator<String> it = map.keySet().iterator();
            while(it.hasNext()) {
                String gpis = it.next();
                if (!triggerConf.isSensorPair(gpis)) continue;
                List<Integer> antennas = map.get(gpis); 
                if (antennas.contains(antenna)) {
                    SensorPairStatus state = sensorPairStates.get(gpis);
                    if (state==null) return SensorPairMovement.NOT_DEFINED;
                    if (state.getState()==SensorPairState.OUT_START  || state.getState()==SensorPairState.OUT_END){
                        return SensorPairMovement.OUTGOING;
                    }else if (state.getState()==SensorPairState.IN_START||state.getState()==SensorPairState.IN_END){
                        return SensorPairMovement.INCOMING;
                    }
                }
            }  
        }    
        return SensorPairMovement.NOT_DEFINED;
    }
}
