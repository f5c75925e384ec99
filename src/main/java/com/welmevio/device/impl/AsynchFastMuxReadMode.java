/*
 * Cycles a multiplexed RFID reader through the distinct mux port pairs of its antennas while it
 * reads asynchronously. start() connects the device, builds each reader's port-pair sequence,
 * selects the first pair and starts reading, then schedules SwitchMuxExecutor at a fixed rate.
 * Each tick moves to the next pair once switchTime has passed, or sooner when no new tag has been
 * read for maxInactivity and the last switch is also that old. lastSwitchTime is shared between
 * the scheduled switcher and ignore(), which can drop reads that arrive just after a switch.
 */
package com.welmevio.device.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEM;
import com.welmevio.reader.impl.thingmagic.ThingMagicUtil;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.protocol.EpcGen2Configuration;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.AntennaStructureUtil;
import com.welmevio.util.LogUtil;
import com.thingmagic.ReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Async mode for MUX devices that cycles through the configured mux port pairs: 
 *
 *  - Switches to the next port pair on a fixed timer (switchTime).
 *    
 *  - If it doesn't see a tag for some time, attempts to preemptively switch if a switch
 *    wasn't recently made.
 */
public class AsynchFastMuxReadMode extends AsynchReadMode {

	/**
	 * Milliseconds a pair stays selected before a timed switch.
	 */
	private int switchTime;

	/**
	 * Distinct (muxPort, muxPort2) pairs per reader, in antenna order, built by prepareSequence.
	 */
	private Map<RFIDReader, List<Integer[]>> sequences = new HashMap<RFIDReader, List<Integer[]>>();
	/**
	 * Position in the reader's sequence of the pair now selected; switchMux updates it only after
	 * the hardware write succeeds.
	 */
	private Map<RFIDReader, Integer> indexes = new HashMap<RFIDReader, Integer>();
	/**
	 * Milliseconds without a new read, and since the last switch, that trigger an early switch;
	 * onInit raises it to at least 20.
	 */
	private int maxInactivity;
	private int monitorResolution;
	/**
	 * Tick period of the switch task, derived by _init.
	 */
	private int effectiveResolution;
	/**
	 * Time of the last port change; the switch timer and the ignore window are both measured from
	 * it.
	 */
	private long lastSwitchTime = 0;
	/**
	 * Milliseconds after a switch that ignore() skips before its mixedPeriod window starts.
	 */
	private int switchDelay;
	/**
	 * Length of the window, after switchDelay, during which ignore() drops reads.
	 */
	private int mixedPeriod;
	/**
	 * Enables the post-switch discard in ignore().
	 */
	private boolean ignoreTags;

	public AsynchFastMuxReadMode(){
		mode = RFIDOperationMode.FAST_MULTIPLEXING;
	}
	
	public void onInit(){
		super.onInit();

		ConfigurationHelper ch = this.getConfigurationHelper();
		switchTime = ch.getInt("switchTime",150); 
		maxInactivity = ch.getInt("maxInactivity",50);
		switchDelay = ch.getInt("switchDelay",50);		
		mixedPeriod = ch.getInt("mixedPeriod",50);						
		ignoreTags = ch.getBoolean("ignoreTags",false);	

		// Floor for the inactivity threshold, so a small configured value cannot trigger a switch
		// on nearly every tick.
		if (maxInactivity < 20)
			maxInactivity = 20; 
		
		this.monitorResolution = ch.getInt("monitorResolution",10);
		
		_init();
	}
	
	/**
	 * Clamps the tick period to at least 30 ms and at most maxInactivity. With the defaults,
	 * monitorResolution 10 becomes 30 and min(30, 50) gives 30; with maxInactivity 20 the period
	 * drops to 20.
	 */
	protected void _init() {
		effectiveResolution = Math.max(monitorResolution,30);
	
		effectiveResolution = Math.min(effectiveResolution,maxInactivity);
	}

	@Override
	public void isCompatible() throws DeviceException{
		
		// The sequence holds one entry per distinct pair, so every pair must lead to the same
		// antenna layout.
		if (AntennaStructureUtil.areAntennasSymmetric(device,false) == false){
			String msg = "Invalid antenna configuration. This read mode requires complete symmetry, please verify your antenna setup";
			log.warn(msg);
			throw new DeviceException(9,msg);
		}
	}
	
	protected void initReader(RFIDReader reader) throws ParamException{
		
		// On and off times are sent only when they differ from the values last written, which are
		// cached in currentOnTime and currentOffTime.
		if (this.currentOnTime != onTime) {
			reader.setParameter(ReaderParam.RF_ASYNCH_ONTIME,onTime);
			this.currentOnTime = onTime;
		}

		if (this.currentOffTime != offTime) {			
			reader.setParameter(ReaderParam.RF_ASYNCH_OFFTIME,offTime);
			this.currentOffTime = offTime;
		}
		
		// Each configured reader parameter is read back first and written only when it differs
		// from the reader's current value.
		for (ReaderParam p : readerParams.keySet()){
			Object currentParam = reader.getParameter(p);
			Object newParam = readerParams.get(p);
			if (ObjectHelper.equals(currentParam, newParam) == false){
				reader.setParameter(p,newParam);
			}
		}
	}

	/**
	 * Any IOException, RFIDReaderException or other exception is reported as a status message and
	 * rethrown as DeviceException 17. The running flag and the switch task are set up only after
	 * the whole sequence succeeds.
	 */
	public void start() throws DeviceException{
		RFIDReader reader = device.getReader();
		
		try {
			
			device.connect();
			cleanCache();
			
			verify(filterMaskBitLength, filterMaskHex, swFilterOnly);

			// The sequence must exist before the first pair is selected below and before the
			// scheduler first runs switchMux.
			prepareSequence(reader);
			
			reader.init();
			
			int mux = 0;
			int mux2 = 0;
			
			List<Integer[]> seq = sequences.get(reader);
			// With no usable pairs, no port is selected, and mux and mux2 stay 0 for
			// getReadContext.
			if (seq.size() > 0) {
				Integer ports[] = seq.get(0);
				mux = ports[0];
				mux2 = ports[1];					

				
				// Ports are converted to zero-based, and each of GPO 1 to 4 is driven with the
				// inverse of the matching bit of the first port. Port 3 becomes 2, so GPO2 is set
				// false and the others true.
				if (isSeries150orHigher){
					mux--;
					mux2--;
					GPIOManagement gpio = device.getMCU().getGPIOManagement();
					gpio.setGPO(1,(mux&1) != 1);
					gpio.setGPO(2,(mux&2) != 2);
					gpio.setGPO(3,(mux&4) != 4);
					gpio.setGPO(4,(mux&8) != 8);
				}else{
					// Other readers get the packed value from getOutput, which applies the same
					// minus one to both ports.
					reader.setGPO(getOutput(ports,reader));
				}
			}
			
			//call filter and initReader
			if (getApplyEPCGen2Filter() == true){
				
				EpcGen2Configuration.Filter filter = new EpcGen2Configuration.Filter();
				filter.active = true;
				filter.bank = EpcGen2.BANK.EPC;
				filter.pointer = filterMaskOffset;
				filter.maskLength = filterMaskBitLength;
				filter.mask = getFilterMask();
		
				// The Gen2 filter is applied after the other reader parameters here. In the branch
				// without a filter, the filter is cleared before initReader runs.
				initReader(reader);
				reader.setParameter(ReaderParam.GEN2_FILTER,filter);
				
			}else{
				reader.setParameter(ReaderParam.GEN2_FILTER,null);
				
				initReader(reader);

			}
			
			// Parameters specific to the initial pair are applied through the device, not the
			// reader.
			Map<ReaderParam,Object> params = getReadContext(device,mux,mux2);
			if (params != null){
				for (ReaderParam p : params.keySet()){
					this.device.setParameter(p,params.get(p));
				}
			}

			device.setParameter(ReaderParam.INV_TM_USE_FAST_SEARCH,useFastSearch);

			// Subscribing before startReading lets events from the first inventory reach this
			// mode.
			reader.subscribe(this);

			if (reader.startReading()){
				DeviceManager.getGlobal().getMonitor().reportSeen(device);
				
				log.info("Device[" + device.getID()+"] RF operation started with mode: " + this.toString());
			}
			
			// Starts the switch timer once reading has begun, so the first timed switch comes
			// switchTime later.
			lastSwitchTime = System.currentTimeMillis();
			
		}catch (IOException e){
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID()+"] error starting device: " + msg);
			if (log.isDebugEnabled()){
				log.error("",e);
			}
			
			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(
							AdvanNetEvent.AdvanNetEventType.ADVANNET_COMM_PROBLEM,device,"IO Error (" + msg+") accessing device: " + device.getID(),e),true,0);
			
			throw new DeviceException(17,e);
		}catch (RFIDReaderException e){
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID()+"] error starting device: " + msg);
			if (log.isDebugEnabled()){
				log.debug("",e);
			}

			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(
							AdvanNetEvent.AdvanNetEventType.ADVANNET_READER_ERROR,device,"Unknown error ("+msg+") at device: " + device.getID(),e),true,0);

			throw new DeviceException(17,e);
		}catch (Exception e){
			String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			log.error("Device[" + device.getID()+"] error starting device: " + msg);
			if (log.isDebugEnabled()){
				log.debug("",e);
			}

			AdvanNetUtil.getStatus().addMessage(
					AdvanNetUtil.createMessage(
							AdvanNetEvent.AdvanNetEventType.ADVANNET_OTHER_PROBLEMS,device,"Unknown error ("+msg+") at device: " + device.getID(),e),true,0);

			throw new DeviceException(17,e);
		}

		this.running = true;

		SchedulerService service = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
		// Each tick runs SwitchMuxExecutor.callback on the scheduler's thread every
		// effectiveResolution milliseconds.
		service.scheduleTaskAtFixedRate(new SwitchMuxExecutor(),200,effectiveResolution,TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Returns true only when ignoreTags is set and the event arrives within switchDelay +
	 * mixedPeriod ms of the last switch. With 50 and 50 and a switch at 1000, reads before 1100
	 * are dropped.
	 */
	protected boolean ignore(RFIDDeviceCallback.Event event) {

		if (ignoreTags){
			/*
			 * For example, suppose a switchDelay of 50ms and a mixedPeriod of 50ms
			 * lastSwitchTime = 0
			 * switchTime = 200, which means that it switches to next pair after 200ms
			 * 
			 * lastSwitchTime + switchDelay = 50ms: At this time, start of RF should be done. Ignore if is less than mixedPeriod
			 * 
			 * System.currentTimeMillis() = 100
			 */
			
			if ((System.currentTimeMillis() - lastSwitchTime - switchDelay) < mixedPeriod){
				log.info("Discarding tags. If this message appears regularly, you may want to adjust configuration.");

				return true;
			}

		}
		return false;
	}
	
	/**
	 * Packs a pair into one value: (port2 - 1) in the high nibble and (port1 - 1) in the low
	 * nibble, with a port below 1 contributing nothing. Pair (3,2) gives 0x12.
	 */
	private int getOutput(Integer ports[], RFIDReader reader) throws ParamException{
		
		Integer gpoNumber = (Integer)reader.getParameter(ReaderParam.DATA_GPO_NUMBER);
		
		int output = 0;

		if (ports[1] > 0){
			output = ((ports[1]-1) << 4);
		}

		if (ports[0] > 0){
			output = output | (ports[0]-1);
		}

		// When the reader reports a GPO count, bits beyond it are cleared. With 4 outputs the mask
		// is 0x0F, so 0x12 becomes 0x02.
		if (gpoNumber != null){
			int mask = 0;
			for (int i=0;i<gpoNumber;i++){				
				mask = mask | (1<<i); 

			}

			output = output & mask;
		}
		
		return output;
	}

	/**
	 * Rebuilds the reader's sequence and resets its index to 0.
	 */
	private void prepareSequence(RFIDReader reader){

		try{
			isCompatible();
		}catch (DeviceException e){ 
			sequences.remove(reader);
		}

		Set<Integer> s = new HashSet<Integer>();
		List<Integer[]> l = new ArrayList<Integer[]>();
	
		for (Antenna a : device.getAntennas()) {
			
			
			// Key with port2 in the high nibble and port1 below, so antennas on the same pair
			// share a key. Ports 3 and 2 give 0x23.
			int hash = a.getMuxPort() | ((a.getMuxPort2() << 4) & 0xF0);
			
			// Antennas without any mux port, and pairs already listed, are left out.
			if ((a.getMuxPort() < 1 && a.getMuxPort2() < 1) || s.contains(hash))
				continue;
			
			l.add(new Integer[]{a.getMuxPort(),a.getMuxPort2()});	
			s.add(hash);	
				
		}
		
		if (l != null){
			indexes.put(reader,0);
			sequences.put(reader,l);
		}
	}

	public void stopReader(RFIDReader reader) throws Exception{
		reader.stopReading();
	}
	
	public RFIDOperationMode getMode(){
		return RFIDOperationMode.FAST_MULTIPLEXING;
	}
	
	public RFIDOperationMode getEffectiveMode(){
		return getMode();
	}
	
	public Map toXMap(){
		Map m = super.toXMap();
		XMLMarshallableUtil.setInt(m, "maxInactivity",maxInactivity);
		XMLMarshallableUtil.setInt(m, "monitorResolution",monitorResolution);
		XMLMarshallableUtil.setInt(m, "switchDelay",switchDelay);
		XMLMarshallableUtil.setInt(m, "switchTime",switchTime);
		XMLMarshallableUtil.setInt(m, "mixedPeriod",mixedPeriod);

		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException{	
		super.fromXMap(m);
		
		maxInactivity = XMLMarshallableUtil.getInt(m,"maxInactivity",50);
		monitorResolution = XMLMarshallableUtil.getInt(m,"monitorResolution",10);
		switchDelay = XMLMarshallableUtil.getInt(m, "switchDelay",50);
		switchTime = XMLMarshallableUtil.getInt(m, "switchTime",200);
		mixedPeriod = XMLMarshallableUtil.getInt(m, "mixedPeriod",50);
		init();
	}
	
	/**
	 * Scheduled task that decides on each tick whether to move to the next port pair.
	 */
	public class SwitchMuxExecutor implements SchedulerServiceCallback{

		long ts;
		/**
		 * Held while a tick runs. A tick that starts while the previous one is still working
		 * returns false without switching, so ticks never overlap.
		 */
		Semaphore mutex = new Semaphore(1);
		
		public String getName(){
			return "SwitchMuxExecutor";
		}
		
		public boolean callback(){
			
			if (mutex.tryAcquire()) {
				try {

					return callbackReal();
				} catch (RuntimeException exx) {
					
					throw exx;
				} finally {
					mutex.release();
				}
				
			}
			
			return false;
		}
		
		/**
		 * Returns true without doing anything once running is cleared. Returns false after a
		 * failed switch.
		 */
		boolean callbackReal() {

			if (running == false)
				return true;

			try {
				ts = System.currentTimeMillis();

				// Example with switchTime 150 and maxInactivity 50: last switch at 1000 and last
				// new read at 1020. A tick at 1080 is under 150, but 60 ms without a read and 80
				// ms since the switch trigger an early switch.
				if (ts - lastSwitchTime > switchTime) {

					switchMux(false);

				} else if (lastNewReadTime > 0 && (ts - lastNewReadTime) > maxInactivity) {
							
					//Inactivity and no recent switch
					if (((ts - lastSwitchTime) > maxInactivity)) {
						if (AsynchFastMuxReadMode.this.debug) {

							log.info("lastNewReadTime[" + lastNewReadTime + "] lastSwitchTime: "
									+ lastSwitchTime + " maxInactivity: " + maxInactivity + " ts: " + ts);
						}
						
						switchMux(true);

					}
				}
			} catch (Exception e) {
				
				// Switch errors are logged at most once a minute under a key of the class name
				// plus "X", so a failing device does not flood the log on every tick.
				if (com.welmevio.util.LogUtil
						.shouldLogWithTimeFrequency(this.getClass().getName() + "X", 60 * 1000)) {

					log.error("Error changing GPO: " + e.getMessage());

					if (log.isDebugEnabled())
						log.error("", e);
				}
				
				return false;
			}

			return true;
		}
		
		/**
		 * Advances to the next pair, wrapping to 0, and drives the outputs for it. The inactivity
		 * flag only affects the debug log.
		 */
		private void switchMux(boolean inactivity) throws Exception{
			
			RFIDReader reader = device.getReader();
			
			if (isSeries150orHigher){
				try{
					GPIOManagement gpio = device.getMCU().getGPIOManagement();
					
					long ts = System.currentTimeMillis();
					List<Integer[]> seq = sequences.get(reader);
					
					// A sequence with a single pair, or none, is never switched.
					if (seq != null && seq.size() > 1) {
						
						int index = indexes.get(reader);
						index++;
						
						if (index >= seq.size())
							index = 0;
						
						int out = getOutput(seq.get(index),reader);
						
						// As in start(), each GPO gets the inverse of its bit, here taken from the
						// low nibble of getOutput.
						gpio.setGPO(1,(out&1) != 1);
						gpio.setGPO(2,(out&2) != 2);
						gpio.setGPO(3,(out&4) != 4);
						gpio.setGPO(4,(out&8) != 8);
						
						// The index and switch time are stored only after the outputs were
						// written. If the write throws, the same move is retried on the next tick.
						lastSwitchTime = System.currentTimeMillis();
						indexes.put(reader, index);
						
						if (debug){
							log.info("[" + lastSwitchTime + "] Changed GPO to " + out + " " +
									 "[" + (lastSwitchTime-ts)+ "," + (inactivity ? "inactivity":"switch time") +"]");
						}
					}
				}catch (RFIDReaderException e){
					throw e;
				}				
			}else{
				try{
				
					long ts = System.currentTimeMillis();
					List<Integer[]> seq = sequences.get(reader);
					
					if (seq != null && seq.size() > 1) {
						
						int index = indexes.get(reader);
						index++;
						
						if (index >= seq.size())
							index = 0;
						
						int out = getOutput(seq.get(index),reader);
						// ThingMagic OEM readers get the two nibbles through initMux; any other
						// reader gets the packed value through setGPO.
						if (reader instanceof ThingMagicOEM){
							// For initMux only the low nibble gets the +1: pair (3,2) packs to
							// 0x12 and becomes 0x13, so initMux receives 3 and 1.
							out += 1;
							try{
								((ThingMagicOEM)reader).initMux(out&0xf,(out>>4) & 0xf,false);
							}catch (ReaderException e){
								throw new RFIDReaderException(ThingMagicUtil.getHumanErrorDescription(e),e);
							}

						}else{
							reader.setGPO(out);						
						}
						
						lastSwitchTime = System.currentTimeMillis();
						indexes.put(reader, index);
						
						if (debug){
							log.info("[" + lastSwitchTime + "] Changed GPO to " + out + " " +
									 "[" + (lastSwitchTime-ts)+ "," + (inactivity ? "inactivity":"switch time") +"]");
						}
					}
				}catch (RFIDReaderException e){
					throw e;
				}
			}
		}
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer(this.getMode().toString());
		sb.append("[");
		sb.append("on:" + onTime);
		sb.append(",off:" + offTime);
		sb.append(",maxInactivity:" + maxInactivity);
		sb.append(",monitorResolution:" + monitorResolution);

		sb.append(",mixedPeriod:" + mixedPeriod);
		sb.append(",switchDelay:" + switchDelay);
		sb.append("]");
		
		return sb.toString();
	}
}
