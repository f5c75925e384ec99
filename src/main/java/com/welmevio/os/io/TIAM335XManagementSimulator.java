/*
 * Simulates the AM335X GPIO manager without touching hardware. Inputs always read low, while
 * output, PWM and potentiometer calls at most log when verbose is set. AD reads return 2.5 plus
 * the line number, unless slaveHandlesAD forwards them to a configured slave. onInit reads counts
 * and flags from configuration and, when simulateEvents is set, registers updateSynchData with the
 * Scheduler service using asynchDataSamplePeriod (default 5000 ms). That callback sends three
 * fixed AD events to listeners, but only after init has set inited.
 */
package com.welmevio.os.io;

import com.welmevio.os.linux.GPIOManagementSupport;
import com.welmevio.util.CyclicArrayLong;
import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.log.Logger;

/**
 * A GPIO simulation.
 */
public class TIAM335XManagementSimulator<V> extends GPIOManagementSupport {
	
	protected static ClassLog log = ClassLogFactory.getLog("[OS_MANAGER.GPIO_SIMULATOR]");

	/**
	 * Static, so the slave is shared by every instance and replaced by each onInit call.
	 */
	private static GPIOManagement slave;
	
	private boolean slaveHandlesAD;

	private boolean failOnInit;

	private boolean simulateEvents;

	private int asynchDataSamplePeriod;

	private boolean inited;

	private int gpiNumber;

	private int gpoNumber;
	
	public TIAM335XManagementSimulator() {
	}
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		// May be null; getADvalue then returns NaN instead of forwarding.
		slave = (GPIOManagement)ch.getObject("slave");
		slaveHandlesAD = ch.getBoolean("slaveHandlesAD", false);
		failOnInit = ch.getBoolean("failOnInit", false);
		simulateEvents = ch.getBoolean("simulateEvents",false);
		// Defaults are 2 inputs and 8 outputs. getGPIState loops over exactly gpiNumber inputs.
		gpiNumber = ch.getInt("gpiNumber", 2);
		gpoNumber = ch.getInt("gpoNumber", 8);
		asynchDataSamplePeriod = ch.getInt("asynchDataSamplePeriod", 5000);
		
		//periodically publish simulated AD events when simulateEvents is set
		if (simulateEvents) {
			SchedulerService service = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
			service.scheduleTaskAtFixedRate(new SchedulerServiceCallback() {
				@Override
				public String getName() {
					return "GPIO task";
				}
				
				@Override
				public boolean callback() {
					updateSynchData();
					return true;
				}
			}, 10000, asynchDataSamplePeriod, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public boolean init() {
		// With failOnInit set, inited stays false, so scheduled simulated events are never sent.
		if (failOnInit) {
			return false;
		}
		inited = true;
		return true;
	}
	
	@Override
	public void shutdown() {
	}

	@Override
	public void setGPO(int number, boolean high) throws Exception {
		// GPO 11 is ignored silently, without even the verbose log.
		if (number == 11) {
			return;
		}
		
		if (verbose) {
			log.info("GPO[" + number + "] to " + high);
		}
	}

	@Override
	public int getGPONumber() {
		return gpoNumber;
	}

	@Override
	public boolean getGPI(int number) throws Exception {
		if (verbose) {
			log.info("GPI[" + number + "]");
		}
		
		// Always low, so getGPIState always returns 0.
		return false;	
	}


	@Override
	public int getGPINumber() {
		return gpiNumber;
	}

	@Override
	public float getADvalue(int line) throws Exception {
		// In slave mode no simulated value is produced; a missing slave yields NaN and a
		// rate-limited warning.
		if (slaveHandlesAD ) {
			if (slave != null) {
				return slave.getADvalue(line);
			} else {
				LogUtil.logWithTimeFrequency("SLAVE_NOT_DEFINED", 5 * 60 * 1000, log, "GPIO slave is not defined.", Logger.Level.WARN.getLevel());
				return Float.NaN;
			}
		}
		if (verbose) {
			log.info("ADValue[" + line + "]");
		}
		
		return 2.5f + line;
	}

	@Override
	public ScheduledFuture<?> startPWM(int line, PWMOptions options) throws Exception {
		if (verbose) {
			log.info("startPWM[" + line + "]");
		}
		
		// The returned future is already done and never waits. get returns null, and cancel only
		// sets a flag and returns true.
		return new ScheduledFuture< V >() {
			private boolean isCancelled;

			@Override
			public long getDelay(TimeUnit unit) {
				return 0;
			}
			
			@Override
			public int compareTo(Delayed o) {
				return 0;
			}
			
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				isCancelled = true;
				
				return true;
			}
			
			@Override
			public boolean isCancelled() {
				return isCancelled;
			}

			@Override
			public boolean isDone() {
				return true;
			}

			@Override
			public V get() throws InterruptedException, ExecutionException {
				return null;
			}

			@Override
			public V get(long timeout, TimeUnit unit)
					throws InterruptedException, ExecutionException, TimeoutException {
				return null;
			}
		};
	}

	@Override
	public void stopPWM(int line) throws Exception {
		if (verbose) {
			log.info("stopPWM[" + line + "]");
		}
	}

	@Override
	public void potientiometer(Potentiometer p, int number, int position) throws Exception {
		if (verbose) {
			log.info("potientiometer[" + number + "]");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, IOHandler> getHandlers(Class clazz) {
		// The raw empty map is why the unchecked warning is suppressed.
		return Collections.EMPTY_MAP;
	}

	public String getID() {
		return this.getClass().getName();
	}

	private void updateSynchData() {
		if (!inited) {
			return;
		}
		
		List<IOEvent> events = new ArrayList<IOEvent>();
		
		float voltage = 0.385f;
		LinuxBasedGPIOManagement.ADPin pin = new LinuxBasedGPIOManagement.ADPin();
		pin.line = 1;
		pin.number = 1;
		events.add(new IOADCEvent(pin, voltage));
		
		voltage = 0.385f;
		pin = new LinuxBasedGPIOManagement.ADPin();
		pin.line = 4;
		pin.number = 4;
		events.add(new IOADCEvent(pin, voltage));
		
		voltage = 1.2f;
		pin = new LinuxBasedGPIOManagement.ADPin();
		pin.line = 6;
		pin.number = 6;
		events.add(new IOADCEvent(pin, voltage));
	
		// The list always holds three events here, so listeners are notified on every run after
		// init.
		if (events.size() > 0) {
			notifyListeners(events);
		}
	}

	@Override
	public Map<Integer, Float> getAllADvalue() throws Exception {
		return null;
	}

	@Override
	public boolean isGPIOLine(int number, boolean out) {
		return true;
	}

	public String getGPIOPinName(int number, boolean isOut) {
		return null;
	}

	@Override
	public void disableGPIO(int number, boolean isOut,boolean disable) {
		
	}

	@Override
	public int getGPIOPinNumber(String name, boolean isOut) {
		// Looking up a pin number by name is not supported and always throws.
		throw new RuntimeException("NOT_AVAILABLE");
    }
	
	

	@Override
	public void loadAllADvalue(Map<Integer, Float> map) throws Exception {
	}

	@Override
	public int getGPIState() throws Exception {
		// Bit number-1 is set for each high input, as in LinuxBasedGPIOManagement.
		int state = 0;
		// For example, with gpiNumber 2 and only input 2 high the result is 0b10, which is 2.
		// Above 32 inputs the shift wraps, because Java masks an int shift distance to five bits.
		for (int i = 1; i <= gpiNumber; i++) {
			if (getGPI(i)) {
				state |= 1 << (i - 1);
			}
		}
		return state;
	}

	/**
	 * No history is kept: the history is null and its start is 0.
	 */
	public CyclicArrayLong getGPIHistory() {
		return null;
	}

	public long getGPIHistoryStart() {
		return 0;
	}
}
