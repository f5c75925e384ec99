/*
 * Turns GPI edge events from the global event manager into a start and stop read flag: one
 * matching edge starts reading and the next matching edge stops it. An edge matches when it comes
 * on a configured line, taken from the antenna map keys of the trigger configuration or from
 * gpiLines, and goes in the direction chosen by high. start subscribes this object to GPI events
 * once and enables handling. notify keeps the start timestamp that startReading tests and tells
 * the read-trigger listeners of each start and stop.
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
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * <p>
 * Read trigger based on GPI events.
 * 
 * Consecutive GPI events start and stop the reading.
 *
 */
public class ADRD_Series200_GPIStartStopTrigger extends ReadTriggerSupport 
			implements GPIReadTrigger, EventListener {

	protected static ClassLog log = ClassLogFactory.getLog("[READ_MODE]");
	
	/**
	 * Lines whose edges count when no antenna map key contains the line.
	 */
	protected int[] gpiLines;
	/**
	 * True selects low-to-high edges; false selects high-to-low edges.
	 */
	protected boolean high = true;
	
	/**
	 * Time in ms of the edge that started reading; 0 means not reading.
	 */
	private long startEvent = 0;
	/**
	 * Minimum ms after a start before a matching edge can stop reading; it defaults to 5000.
	 */
	private int stopHysteresis;
	/**
	 * Makes sure the event-manager subscription is made only on the first start.
	 */
	private boolean addListener = true;
	private boolean started;
	
	/**
	 * No-arguments constructor.
	 */
	public ADRD_Series200_GPIStartStopTrigger() {
		
	}

	/**
	 * Both constructors set id to the class name; this one takes the trigger lines directly, and
	 * the other takes a ReadTriggerConf whose antenna map names them.
	 */
	public ADRD_Series200_GPIStartStopTrigger(Device device, int[] lines, 
							    boolean enabled) {
		this.gpiLines = lines;
		this.enabled = enabled;
		this.id = getClass().getName();
		setDevice(device);
		init();
	}
	
	public ADRD_Series200_GPIStartStopTrigger(Device device, 
								    ReadTriggerConf conf, 
								    boolean enabled) {
		this.triggerConf = conf; 
		this.enabled = enabled;
		this.id = getClass().getName();
		setDevice(device);
		init();
	}
	
	@Override
	public void setDevice(Device d) {
		device = d;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		high = ch.getBoolean("high", true);
		String tmp = ch.getString("gpiLines");
		if(!ObjectHelper.isVoid(tmp)){
			// An entry that fails to parse logs a warning and leaves 0 in its slot, so "1,x,3"
			// gives {1,0,3}.
			List<String> l = StringUtil.toList(tmp, ",");
			gpiLines = new int[l.size()];
			for(int i=0;i<l.size();i++){
				try {
					gpiLines[i] = Integer.parseInt(l.get(i));
				} catch(NumberFormatException e){
					log.warn("Wrong GPI line definition: "+l.get(i));
				}
			}
		}
		else {
			// Allow only one trigger definition
			gpiLines = new int[1];
			gpiLines[0] = ch.getInt("gpiLine", 1);
		}
		stopHysteresis = ch.getIntX("stopHysteresis",
                						 "com.welmevio.device.trigger.StopHysteresis", 5000);
		init();
	}

	private void init(){
		
	}

	/*****************************************************************
	 * ReadTrigger works as a flag set for being detected
	 */
	@Override
	public boolean startReading(ReadTrigger.ReadTriggerEvent event) {
		// The event argument is ignored; reading is on while a start timestamp is held.
		return startEvent != 0;
	}
	
	public void notifyListeners(int line, boolean status) {
		ReadTriggerEventGPI event = new ReadTriggerEventGPI(line, status, this);
		List<ReadTrigger.ReadTriggerEvent> list = new ArrayList<ReadTrigger.ReadTriggerEvent>();
		list.add(event);
		for(ReadTrigger.ReadTriggerListener l : listeners){
			l.notifyReadTrigger(list);
		}
	}
	
	@Override
	public synchronized void start() {
		// stop does not unsubscribe, so later starts reuse the existing subscription, and notify
		// filters events by started.
		if(addListener){
			AdvanNetManager.getGlobal().getEventManagement().addListener(this, 
					   DeviceEvent.EventType.GPI);
			addListener = false;
		}
		started = true;
	}

	@Override
	public synchronized void stop() {
		// startEvent is not reset here, so startReading keeps its value across stop and start.
		started  = false;
	}

	@Override
	public synchronized void shutdown() {
		stop();
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setIntArray(m, "gpiLines", gpiLines);
		XMLMarshallableUtil.setBoolean(m, "high", high);
		// The trigger configuration is stored as JSON under config, and fromXMap rebuilds it
		// through WelmevioObjectFactory only when that string is not empty.
		if(triggerConf != null){
			XMLMarshallableUtil.setString(m, "config", triggerConf.toJSON());
		}
		return m;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		gpiLines = XMLMarshallableUtil.getIntArray(m, "gpiLines");
		high = XMLMarshallableUtil.getBoolean(m, "high");
		String conf = XMLMarshallableUtil.getString(m, "config");
		if(ObjectHelper.isNotVoid(conf)){
			triggerConf = WelmevioObjectFactory.getGlobal().createConf(conf);
		}
	}

	public void notify(EventBase event) {
		if(!enabled || !started)  {
			return;
		}
		GPIEvent gpi = (GPIEvent) event;
		// With high false, falling edges start and stop reading instead of rising edges.
		{
			int line = gpi.getLine(); 
			// For example, with stopHysteresis 5000 and a start edge at 1000, a matching edge at
			// 4000 is ignored, and one at 7000 stops reading and notifies false.
			if(generateTrigger(line) && gpi.isLowToHigh() == high){
				log.info((high ? "lowToHigh" : "highToLow")+" GPI detected at line: "+line);
				if(startEvent==0){
					startEvent = System.currentTimeMillis();
					notifyListeners(line, true);
				} else {
					long now = System.currentTimeMillis();
					if(now-startEvent>stopHysteresis){
						startEvent = 0;
						notifyListeners(line, false);
					}
					
				}
			}
		}
	}

	protected boolean generateTrigger(int line) {
		// If advanced configuration for GPI Read Trigger available
		if(triggerConf != null && triggerConf.getAntennaMap()!=null){
			for(String gpis : triggerConf.getAntennaMap().keySet()){
				List<Integer> lines = StringUtil.toIntegerList(gpis, ",");
				if(lines.contains(Integer.valueOf(line))){
					return true;
				}
			}
		}
		// Default
		for(int i=0;i<gpiLines.length;i++){
			if(gpiLines[i]==line){
				return true;
			}
		}
		return false;
	}

	@Override
	public int guessCausalGPI(int antenna) {
		return 0;
	}

	@Override
	public SensorPairMovement guessDirection(int antenna) {
		return SensorPairMovement.NOT_DEFINED;
	}

}
