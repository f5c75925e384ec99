/*
 * Polls a reader's GPI inputs on a background thread and turns changes on the configured lines
 * into read-trigger events. start, stop and shutdown coordinate with the GPIReader thread through
 * opLock, its startOperation condition and volatile flags. Each poll holds readGPILock, so stop
 * can wait for an in-flight poll simply by acquiring that lock. Every poll compares the new GPI
 * array with the previous one. Lines that reached the active level chosen by high are reported as
 * enabled and lines that left it as disabled; gpiStatus and lastActiveGPI are updated and
 * GPIEvents are optionally queued. When the reader is in autonomous mode, its reading is paused
 * around each GPI sample.
 */
package com.welmevio.device.impl.trigger;

import com.welmevio.adrd_m4_100.ADRD_M4_100_Ethernet;
import com.welmevio.device.impl.DeviceSupport;
import com.welmevio.framework.impl.event.EventBaseSupport;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.product.ADRD_M4_100;
import com.welmevio.reader.impl.welmevio.ADRD_M4_100_Module;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.EventUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class ADRD_M4_100_GPITrigger extends ReadTriggerSupport
{
	protected static ClassLog log = ClassLogFactory.getLog("[GPI_TRIGGER]");
	/**
	 * One-based line numbers, matched against array index plus one in getChanged.
	 */
	protected int[] gpiLines;
	/**
	 * Line number to active state; listeners can read it through getGPIStatus.
	 */
	protected Map<Integer,Boolean> gpiStatus = new HashMap<Integer,Boolean>();
	protected Collection<Integer> lastActiveGPI = new ArrayList<Integer>(); //Only the GPIs that were last activated
	/**
	 * True means a line is active when its input reads true; false inverts both the start test and
	 * change detection.
	 */
	protected boolean high = true;
	private ADRD_M4_100_Module reader;
	private DeviceSupport ds;
	private GPIReader gpiReader;
	/**
	 * Poll interval in milliseconds while no line has just become active; onInit replaces this
	 * initial value.
	 */
	private int sleepOnTime = 150;
	/**
	 * Longer poll interval in milliseconds used after a poll that saw a line become active.
	 */
	private int sleepOffTime = 3500;
	/**
	 * Held for each whole poll iteration, including its sleep; stop acquires it to wait for that
	 * iteration to end.
	 */
	private final Lock readGPILock = new ReentrantLock();
	private final Condition isReadingGPI = readGPILock.newCondition();
	private final Condition notEmpty = readGPILock.newCondition();
	/**
	 * Guards the stopped/shutdown handoff; startOperation wakes the poller while it waits in run.
	 */
	private final Lock opLock = new ReentrantLock();
	private final Condition startOperation = opLock.newCondition();
	private int startDelayTime;
	private int stopDelayTime;
	private boolean fireEvents;

	public ADRD_M4_100_GPITrigger()
	{
	}
	
	public ADRD_M4_100_GPITrigger(Device device, int []lines, boolean enabled)
	{
		// gpiStatus is not filled here; it is only populated by onInit.
		this.gpiLines = lines;
		this.setDevice(device);
		this.enabled = enabled;
		this.id = this.getClass().getName();
	}
	
	@Override
	public void setDevice(Device d)
	{
		// The device must be both an ADRD_M4_100 and a DeviceSupport. Its reader is cast to
		// ADRD_M4_100_Module, so another reader type fails with ClassCastException.
		if(!(d instanceof ADRD_M4_100))
			throw new RuntimeException("INVALID_DEVICE_TYPE: " + d);
		if(!(d instanceof DeviceSupport))
			throw new RuntimeException("INVALID_DEVICE_IMPLEMENTER: " + d);
		this.device = d;
		this.reader = (ADRD_M4_100_Module)d.getReader();
	}
	
	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = this.getConfigurationHelper();
		high = ch.getBoolean("high", true);
		String tmp = ch.getString("gpiLines");
		if(!ObjectHelper.isVoid(tmp)){
			// An entry that is not a number is logged and left as 0 in the array. Such an entry
			// never matches, because getChanged only tests lines from 1 upward; for example,
			// "1,x,3" yields {1,0,3}.
			List<String> l = StringUtil.toList(tmp, ",");
			this.gpiLines = new int[l.size()];
			for(int i=0;i<l.size();i++){
				try{
					this.gpiLines[i] = Integer.parseInt(l.get(i));
					this.gpiStatus.put(this.gpiLines[i], false);
				}catch(NumberFormatException e){
					log.warn("Wrong GPI line definition: " + l.get(i));
				}
			}
		}else{
			// Without a gpiLines list, the single line comes from "gpiLine", defaulting to 1.
			this.gpiLines = new int[1];
			this.gpiLines[0] = ch.getInt("gpiLine", 1);
			this.gpiStatus.put(this.gpiLines[0], false);
		}
		// Bounds in milliseconds: sleepOnTime 200–10000 and sleepOffTime 2500–100000. The start
		// and stop delays are bounded to 0–500.
		sleepOnTime = MathUtil.limit(ch.getInt("sleepOnTime", 200), 200, 10000);
		sleepOffTime = MathUtil.limit(ch.getInt("sleepOffTime", 3500), 2500, 100000);
		startDelayTime = MathUtil.limit(ch.getInt("startDelayTime", 100), 0, 500);
		stopDelayTime = MathUtil.limit(ch.getInt("stopDelayTime", 100), 0, 500);
		fireEvents = ch.getBoolean("fireEvents", false);
	}
	
	@Override
	public boolean startReading(ReadTrigger.ReadTriggerEvent event)
	{
		// Any event that is not a ReadTriggerEventGPI fails with ClassCastException.
		ReadTriggerEventGPI e = (ReadTriggerEventGPI)event;
		// Reading starts when the event reports the activating level chosen by high. The first-round
		// event of line 0 never starts it.
		return e.getLine() > 0 && e.isHigh() == high;
	}
	
	public void notifyListeners(int line, boolean b)
	{
		lastActiveGPI.clear();
		gpiStatus.put(line, b);
		lastActiveGPI.add(line);
		ReadTriggerEventGPI event = new ReadTriggerEventGPI(line, b, this);
		List<ReadTrigger.ReadTriggerEvent> list = new ArrayList<ReadTrigger.ReadTriggerEvent>();
		list.add(event);
		
		for(ReadTrigger.ReadTriggerListener l : this.listeners)
			l.notifyReadTrigger(list);
	}
	
	/**
	 * Returns the field itself, which the poller thread keeps changing.
	 */
	public Map<Integer,Boolean> getGPIStatus(){
		return gpiStatus;
	}
	
	public Collection<Integer> getLastActiveGPI(){
		return lastActiveGPI;
	}
	
	/**
	 * Listeners are notified before gpiStatus and lastActiveGPI are updated, so a listener that
	 * reads them during the callback sees the previous poll's state.
	 */
	public void notifyListeners(List<Integer> enabled, List<Integer> disabled)
	{
		List<ReadTrigger.ReadTriggerEvent> list = new ArrayList<ReadTrigger.ReadTriggerEvent>();
		
		for(Integer line : enabled)
			list.add(new ReadTriggerEventGPI(line, high, this));
		
		for(Integer line : disabled)
			list.add(new ReadTriggerEventGPI(line, !high, this));
		
		for(ReadTrigger.ReadTriggerListener l : this.listeners)
			l.notifyReadTrigger(list);
		
		// Cleared only when some line became active; a poll with only deactivations keeps the
		// previous active set.
		if(enabled.size()>0)
			lastActiveGPI.clear();
		for(Integer line : enabled){
			gpiStatus.put(line, true);
			lastActiveGPI.add(line);
			
			// Runtime GPIEvents are queued only when fireEvents is configured, once per changed
			// line.
			if(fireEvents){
				GPIEvent event = (GPIEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
				event.setLine(line);
				event.setLowToHigh(true);
				event.setDeviceId(device.getID());
				((EventBaseSupport)event).setTimeStamp(System.currentTimeMillis());
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(event, EventUtil.RUNTIME_ASYNCH_MAX_5);
			}
		}
		
		for(Integer line : disabled){
			gpiStatus.put(line, false);
			
			if(fireEvents){
				GPIEvent event = (GPIEvent)AdvanNetManager.getGlobal().getEventManagement().createEvent(GPIEvent.class, DeviceEvent.EventType.GPI);
				event.setLine(line);
				event.setLowToHigh(false);
				event.setDeviceId(device.getID());
				((EventBaseSupport)event).setTimeStamp(System.currentTimeMillis());
				AdvanNetManager.getGlobal().getEventManagement().queueEvent(event, EventUtil.RUNTIME_ASYNCH_MAX_5);
			}
		}
	}

	@Override
	public synchronized void start()
	{
		opLock.lock();
		try{
			// A new thread is needed when none exists or the previous one has finished after
			// shutdown.
			if(this.gpiReader==null){
				this.gpiReader = new GPIReader();
				// Lets run skip its initial wait on startOperation for this fresh thread.
				this.gpiReader.startImmediately=true;
				this.gpiReader.start();
			}else if(this.gpiReader.shutdown){
				this.gpiReader = new GPIReader();
				this.gpiReader.startImmediately=true;
				this.gpiReader.start();
			}
			this.gpiReader.stopped=false;
			// Makes the next poll send the line-0 notification instead of reporting changes.
			this.gpiReader.firstRound=true;
			// Wakes a poller that is waiting in run because it was stopped.
			this.startOperation.signal();
		}finally{
			opLock.unlock();
		}
	}

	@Override
	public synchronized void stop()
	{	
		opLock.lock();
		try{
			// Nothing to do if the trigger was never started or is already stopped.
			if(gpiReader==null || this.gpiReader.stopped) return;
			this.gpiReader.stopped=true;
		}finally{
			opLock.unlock();
		}
		// Makes the loop skip notification and sleep and exit after the current poll.
		this.gpiReader.stopping=true;
		//Wait for readGPILock
		this.readGPILock.lock();
		this.readGPILock.unlock();
		// Cleared so that a later start polls normally.
		this.gpiReader.stopping=false;
	}

	@Override
	public synchronized void shutdown()
	{
		// Stops first, then sets shutdown and signals all waiters so that run leaves both loops
		// and the thread ends.
		this.stop();
		if(this.gpiReader!=null){
			opLock.lock();
			try{
				this.gpiReader.shutdown=true;
				this.startOperation.signalAll();
			}finally{
				opLock.unlock();
			}
		}
	}
	
	@Override
	public Map toXMap()
	{
		Map m = super.toXMap();
		XMLMarshallableUtil.setIntArray(m, "gpiLines", gpiLines);
		XMLMarshallableUtil.setBoolean(m, "high", high);
		XMLMarshallableUtil.setInt(m, "sleepOnTime", sleepOnTime);
		XMLMarshallableUtil.setInt(m, "sleepOffTime", sleepOffTime);
		XMLMarshallableUtil.setInt(m, "startDelayTime", startDelayTime);
		XMLMarshallableUtil.setInt(m, "stopDelayTime", stopDelayTime);
		return m;
	}
	
	@Override
	public void fromXMap(Map m) throws InvalidFormatException
	{
		super.fromXMap(m);
		// Values are taken as stored, without the bounds applied in onInit, and gpiStatus is not
		// rebuilt.
		gpiLines = XMLMarshallableUtil.getIntArray(m, "gpiLines");
		high = XMLMarshallableUtil.getBoolean(m, "high");
		sleepOnTime = XMLMarshallableUtil.getInt(m, "sleepOnTime");
		sleepOffTime = XMLMarshallableUtil.getInt(m, "sleepOffTime");
		startDelayTime = XMLMarshallableUtil.getInt(m, "startDelayTime");
		stopDelayTime = XMLMarshallableUtil.getInt(m, "stopDelayTime");
	}
	
	private class GPIReader extends Thread
	{
		
		public volatile boolean stopped = true;
		private volatile boolean shutdown = false;
		private volatile boolean stopping = false;
		private boolean firstRound = true;
		/**
		 * Sized from the reader's GPI count and initially all false; a line count that does not
		 * match the array length from getGPIAll breaks the comparisons.
		 */
		private boolean []latestValue;
		private boolean onMode = true;
		/**
		 * Reads the outer sleepOnTime when the thread object is built.
		 */
		private long sleepTime = sleepOnTime;
		private boolean startImmediately = false;
		
		public GPIReader()
		{
			try{
				this.latestValue = new boolean[(int)reader.getParameter(ReaderParam.DATA_GPI_NUMBER)];
			}catch(ParamException e){
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public void run()
		{
			// The outer loop waits for start whenever it is stopped, and polls otherwise.
			while(!shutdown){
				if(!startImmediately){
					opLock.lock();
					try{
						// The poller waits while stopped, which stop() sets and start() clears.
						while(stopped && !shutdown)
							startOperation.await();
					}catch(InterruptedException e){
						e.printStackTrace();
					}finally{
						opLock.unlock();
					}
				}
				startImmediately=false;
				while(!stopped && !stopping){
					readGPILock.lock();
					try{
						boolean []b = readGPI(reader);
						// Both lists compare the previous sample with the new one; the first round
						// only uses enabled to choose the sleep time.
						List<Integer> enabled = getChanged(latestValue, b, high, true);
						List<Integer> disabled = getChanged(latestValue, b, high, false);
						//We must notify on first round regardless
						if(firstRound && !stopping){
							notifyListeners(0, false);
							firstRound=false;
							
							// With the defaults, a new activation delays the next poll by 3500 ms;
							// otherwise the delay is 200 ms.
							if(enabled.size()>0)
								sleepTime = sleepOffTime;
							else
								sleepTime = sleepOnTime;
						}else if(!stopping && (enabled.size() > 0 || disabled.size() > 0)){
							notifyListeners(enabled, disabled);
							if(enabled.size()>0)
								sleepTime = sleepOffTime;
							else
								sleepTime = sleepOnTime;
						}
						
						latestValue = b;
						
						if(!stopping){
							if(verbose)log.info("Reader[" + reader.getIP() + "] sleeping GPI ops for: " + sleepTime);
							// Sleeping under readGPILock means a stop that arrives mid-sleep
							// blocks until the sleep ends.
							Thread.sleep(sleepTime);
						}
					}catch(DeviceException e){
						log.error("DeviceException", e);
					}catch(InterruptedException e){
						log.error("InterruptedException", e);
					}catch(Exception e){
						log.error("Exception", e);
					}finally{
						readGPILock.unlock();
					}
				}
				
			}
		}
		
		private List<Integer> getChanged(boolean []oldValues, boolean []newValues, boolean high, boolean enabled)
		{
			List<Integer> l = new ArrayList<Integer>();
			for(int i=0;i<oldValues.length;i++){
				if(!gpiLinesContain(i+1))
					continue;
				if(enabled){
					if(high && newValues[i]==true && oldValues[i]==false){
						l.add(i+1);
					}else if(!high && newValues[i]==false && oldValues[i]==true){
						l.add(i+1);
					}
				}else{
					if(high && newValues[i]==false && oldValues[i]==true){
						l.add(i+1);
					}else if(!high && newValues[i]==true && oldValues[i]==false){
						l.add(i+1);
					}
				}
			}
			return l;
		}
		
		/**
		 * Linear search over the configured lines.
		 */
		private boolean gpiLinesContain(int line)
		{
			for(int i=0;i<gpiLines.length;i++)
				if(line==gpiLines[i]) return true;
			
			return false;
		}
		
		// Pauses autonomous reading while the GPI state is polled, then resumes it
		private boolean[] readGPI(ADRD_M4_100_Module reader)throws Exception
		{
			boolean restart = false;
			ADRD_M4_100_Ethernet serial = null;
			try{
				// Autonomous reading has to be stopped to sample the GPIs, and it is restarted in
				// the finally block.
				restart = reader.isInAutonomousMode();
				if(restart){
					if(debug)log.info("Reader[" + reader.getIP() + "] Stopping...");
					serial = (ADRD_M4_100_Ethernet)reader.getInternal();
					// Specific ops are disabled before stopping and re-enabled only after the
					// restart and start delay.
					serial.enableSpecificOps(false);
					reader.stopReading();
					// Gives the reader stopDelayTime milliseconds to settle before the GPI query.
					Thread.sleep(stopDelayTime);
				}
				boolean []bb = reader.getGPIAll();
				if(verbose)log.info("Reader[" + reader.getIP() + "] GPI all operation done: " + Arrays.toString(bb));
				return bb;
			}finally{
				// Runs even when getGPIAll throws, so autonomous reading resumes after a failed
				// sample.
				if(restart){
					if(debug)log.info("Reader[" + reader.getIP() + "] Starting...");
					reader.startReading();
					Thread.sleep(startDelayTime);
					serial.enableSpecificOps(true);
				}
			}
		}
	}
}
