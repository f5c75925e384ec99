package com.welmevio.impl.device.scheduler;

import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.scheduler.DeviceRuntime;
import com.welmevio.spec.device.scheduler.ReadTask;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;

/**
 * This <code>DeviceScheduler</code> implements a time based scheduler.
 * Each sequential device gets a number of "time slots" derived from its estimated
 * read time (which can be corrected through {@link #adjustDevice(Device, long)}),
 * and the scheduler repeats the resulting sequence of reads over the least common
 * multiple of all the device slots.
 */
public class TimeBasedTaskScheduler extends TaskSchedulerSupport{
	private static final ClassLog log = ClassLog.getClassLog( "[SCHEDULER]" );
	
	/** time slots per device, based on the read time specific for each device*/
	private Map<Device, Long> readTimeSlots = new HashMap<Device, Long>();
	/** holds time initial estimated to complete full cycle read for device */
	private Map<Device, Long> initialEstimatedTime = null;
	/** used to track the current LCM index*/
	private long currentIndex = 0;
	/** slots array representing the modules to calculate the LCM*/
	private long slots[] = new long[0];
	/** next task to return */
	private ReadTask nextTask;
	/** true: success to initialize the calculations */
	private boolean inited = false;
	/** number of slots to wait until the next attempt to retrieve a task */
	private int waitVoidTaskSlots = 10;
	/** synchronization purposes object */
	private Object lock = new Object();
	
	/**
	 * Slot length is in milliseconds, 25 by default. Every slot count is multiplied by it to get a
	 * read time or a sleep.
	 */
	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		timeSlotLength = ch.getInt("timeSlotLength", 25);
	}
	
	/**
	 * Returns the task computed on the previous call and precomputes the following one, so
	 * waitNextTask sleeps for the pending task's wait. The first call, and the first after
	 * adjustDevice or recalculate, runs init, which also computes that first task.
	 */
	public synchronized  ReadTask getNextTask() {				
		synchronized (slots){	
			if(!inited){
				init();
				inited = true;
			}
		}
		
		ReadTask tmp = nextTask;
		nextTask = calculateNext();		
		return tmp;
	}

	/**
	 * Needs getNextTask to have run once, since nextTask is only set there. With 25 ms slots and a
	 * wait of 4 slots it sleeps 100 ms. An interrupt ends the pause early and is only logged.
	 */
	public void waitNextTask(){
		//do the wait
		try{
			if(log.isTraceEnabled()){
				log.trace("waitNextTask() pausing for "+(timeSlotLength * nextTask.waitSlots()));
			}
			Thread.sleep(timeSlotLength * nextTask.waitSlots());
		} catch(InterruptedException e){
			log.warn("waitNextTask() Interrupted exception caught. Stopping pausing...");
		}
	}

	public synchronized void adjustDevice(Device d, long time) {	
		if(d != null && time > 0){
			// The device must already have a slot count from init. E.g. 5 slots of 25 ms give 125
			// ms expected; a measured 185 ms stores 155.
			long expectedTime = readTimeSlots.get(d) * timeSlotLength;
			long adjust = (time - expectedTime)/2;
			//even if the time matches, we must re-init to avoid calculations made in other device
			//that are no longer valid.
			initialEstimatedTime.put(d, expectedTime + adjust);
			inited = false;
			slots = new long[0];
		}
	}

	@Override
	public void addDevice(Device d){
		// Only devices configured for sequential reads are registered; others are dropped without
		// notice.
		if(RFIDOperationMode.SEQUENTIAL.equals(d.getReadMode().getMode())){
			super.addDevice(d);
		}
	}

	public void shutdown(){}
	
	/**
	 * Calculates the next task: the devices due at the current index and the
	 * number of slots to wait until the next devices are due.
	 */
	private ReadTask calculateNext(){
		long initialIndex = currentIndex;
		int waitSlots = -1;
		
		List<Device> devices = new ArrayList<Device>();
		// Finds the first index from currentIndex where some device is due. Scanning stops after
		// two LCM cycles, so it ends even when no device can be operated.
		do{
			for(Device d : runtimes.keySet()){		
				Long l = readTimeSlots.get(d);
				// Slot counts of -1, a non-sequential effective mode and non-operable devices are
				// checked at every slot, so such changes need no re-init.
				if( l != null && l > 0 &&  isSequential(d) && DeviceUtil.canBeOperated(d) && MathUtil.modulus(currentIndex, l) == 0){
					devices.add(d);					
				}
			}
			currentIndex++;
		} while(currentIndex <= (lcm * 2) && devices.size() <= 0);
				
		List<Device> nextDevices = new ArrayList<Device>();
		initialIndex = currentIndex;
		// Finds the next due index to size the wait. With slots {2,3} from index 0, both devices
		// are due at 0 and A alone at 2, so the wait is 1. From 2, B is due at 3 and the wait is
		// 0.
		do{
			for(Device d : runtimes.keySet()){		
				Long l = readTimeSlots.get(d);
				if( l != null && l > 0 && isSequential(d) && DeviceUtil.canBeOperated(d) && MathUtil.modulus(currentIndex, l) == 0){
					nextDevices.add(d);
				}
			}
			
			if(nextDevices.size() > 0){
				waitSlots = (int)(currentIndex - initialIndex);
				break;
			}
			currentIndex++;
		} while(currentIndex <= (lcm * 2));
		
		ReadTask task = DeviceManager.getGlobal().getDeviceScheduler().createReadTask();
		// No device is due in range, so an empty task waits one LCM's worth of slots.
		if(waitSlots == -1){
			currentIndex = MathUtil.modulus(currentIndex, lcm);
			task.setWaitSlots(waitVoidTaskSlots);
			
			return task;			
		}
		
		// Moves the index back to two past the returned index, never beyond the next due one, so
		// the next call scans forward and returns those devices. A wait of 0 leaves it unchanged.
		decreaseIndex(waitSlots - 1);		
		task.setWaitSlots(waitSlots);
		
		for(Device d : devices){
			task.addDevice(d, runtimes.get(d).getPriority());
		}
		
		//keep the index within the lcm range
		currentIndex = MathUtil.modulus(currentIndex, lcm);
		
		return task;
	}
	
	private boolean isSequential(Device d){
		return RFIDOperationMode.SEQUENTIAL.equals(d.getEffectiveReadMode().getMode());
	}
	
	/**
	 * Decreases the current index. It manages the decreases at the beginning as well.
	 */
	private void decreaseIndex(int count){
		while(count-- > 0){
			currentIndex = MathUtil.modulus(--currentIndex, lcm);
		}
	}
	
	/** holds the lcm required to manage the devices as they run*/
	private long lcm;
			
	private void init(){						
		if(log.isDebugEnabled()){
			log.debug("time slot resolution "+ timeSlotLength+" ms." );
		}
		
		// Estimates are read from the runtimes only once per device. Later re-inits keep the values
		// written by adjustDevice until recalculate clears them.
		if(initialEstimatedTime == null){
			initialEstimatedTime = new HashMap<Device, Long>();
		}
		for(Device d : runtimes.keySet()){
			if(!initialEstimatedTime.containsKey(d)){
				long readTime = runtimes.get(d).getEstimatedPollTime();
				initialEstimatedTime.put(d, readTime);
			}
		}
		
		List<Long> l = new ArrayList<Long>();
		
		//auto calculate the time slots per reader
		for(Device d : runtimes.keySet()){
			long readTime = initialEstimatedTime.get(d);
			long cycleWaitTime = -1; 
			
			DeviceRuntime dr = runtimes.get(d);
			ControllerMode cMode = dr.getControllerMode();
			if(ControllerMode.Mode.ASYNCH.equals(cMode.getMode())){
				cycleWaitTime = cMode.getAsynchCycleWaitTime();
			} 
			// A non-positive estimate marks the device with -1 slots, which keeps it out of the
			// LCM, the log and every task.
			if(readTime <= 0){
				readTimeSlots.put(d, -1L);
				continue;
			}else{				
				readTime = cycleWaitTime > 0 ? readTime + cycleWaitTime : readTime; 
			}
			// The +1 gives every counted device at least one slot. E.g. a 100 ms read plus a 30 ms
			// asynchronous cycle wait at 25 ms per slot gives 130/25+1 = 6 slots.
			readTimeSlots.put(d, (readTime / timeSlotLength)+1);			
			l.add(readTimeSlots.get(d));
		}
		
		//now calculate the lcm for all the time slots to read the devices.
		updateSlotsAsArray();
		lcm = MathUtil.lcm(slots);
		//the default should be not zero (zero means there are no time slots to calculate)
		if(lcm == 0){
			lcm = 100;
		}
		// An idle scheduler waits a whole LCM cycle before looking again.
		this.waitVoidTaskSlots = (int)lcm;
		
		//log time per device
		for(Device d : runtimes.keySet()){
			long readTime =  readTimeSlots.get(d);
			//just  log the devices with times > 0
			if(readTime > 0){
				// E.g. 6 slots of 25 ms log as 0.15 s.
				log.info("Device["+d.getID()+" read time slots are "+readTime+" ( will be read every "+MathUtil.getWithDecimals((readTime * timeSlotLength/ 1000.0),2)+" s)")	;
			}
		}
		nextTask = calculateNext();
	}
	
	/**
	 * Updates the slots as array in order to be able to use the LCM routine provided by the {@link MathUtil} class.
	 */
	private void updateSlotsAsArray(){
		synchronized (lock) {
			// Rebuilt only when empty, which recalculate and adjustDevice ensure. Only positive slot counts go in,
			// so excluded devices do not raise the LCM.
			if(slots == null || slots.length == 0){
				List<Long> list = new ArrayList<Long>();
								
				for(Device d : runtimes.keySet()){
					long l = readTimeSlots.get(d);
					if(l > 0){
						list.add(l);
					}
				}
				slots = new long[list.size()];
				int i = 0;
				for(Long l : list){
					slots[i++] = l;			
				}				
			}
		}
	}

	/**
	 * Clears the internal data holder collections to regenerate estimations of time when
	 * {@link #getNextTask()} is called again.
	 */
	public synchronized void recalculate(){
		readTimeSlots.clear();
		initialEstimatedTime = null;
		currentIndex = 0;
		slots = new long[0];
		inited = false;
	}
}
