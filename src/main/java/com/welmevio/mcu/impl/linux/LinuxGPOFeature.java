/*
 * Drives general-purpose output lines with timed patterns: execute turns a GPO operation into a
 * GPOTask that the global Scheduler service runs with no delay, and returns its future. A task
 * either holds one level for total milliseconds or alternates tOn/tOff phases until total elapses,
 * then drives the inverse level. The feature shares task, gpoTask, gpo and the stop flag across
 * calls, so a new execute can cancel the running task first.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.GPOLineSetter;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.op.GPOOp;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.util.ConfigurationHelper;

/**
 * Basic GPO support for Linux based MCU, based on MCU gpo operation
 */
public class LinuxGPOFeature extends MCUFeatureSupport implements GPOFeature, GPOLineSetter {
	/**
	 * Read once at class load; when false, a new operation leaves the running task alone, so both
	 * tasks can drive the same lines at once.
	 */
	public static final boolean CANCEL_ONGOING_TASK = ConfigurationHelper.getGlobal().
    getBooleanX("com.welmevio.linux.gpo.CancelOngoingTask",
    "com.welmevio.linux.gpo.CancelOngoingTask", true);


	protected int gpoNumber;
	/**
	 * Feature-wide stop request, volatile because the scheduler thread polls it; each execute
	 * resets it to false before scheduling, which is why a task also has its own stopped flag.
	 */
	protected volatile boolean stop;
	/**
	 * Last operation passed to execute; stop() uses its high flag to drive the inverse level.
	 */
	private GPOOp gpo;
	
	public LinuxGPOFeature() {
		super(MCUFeature.Type.GPO);
	}
	
	/**
	 * A new task instance is created for every run; init sets its fields before it is scheduled.
	 */
	private GPOTask gpoTask = new GPOTask();
	
	/**
	 * Future of the most recent run, checked and cancelled by the next execute.
	 */
	protected ScheduledFuture<Object> task = null;
	
    /**
     * Looked up on the first execute and reused afterwards.
     */
    protected SchedulerService service;
    

    public LinuxGPOFeature(MCUFeature.Type type) {
        super(type);
    }

    @Override
	public void onInit(){
		super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
		gpoNumber = ch.getInt("gpoNumber", 0);
	}

    @Override
    public Object execute(Map<String, Object> parameters) throws MCUException {
        GPOOp gop = getGPOParam(parameters);
        return execute(gop, parameters);
    }

    @Override
	public Object execute(GPOOp gop, Map<String, Object> parameters)
			throws MCUException {
		gpo = gop;
		// Check the previous execution  
		if (task != null && CANCEL_ONGOING_TASK && !task.isDone()) {
			// The earlier task's stopped flag is set while gpoTask still refers to it, so its
			// finally block leaves the line to the new run; if the cancel fails, the new operation
			// is dropped and null is returned.
			stop = true;
			gpoTask.stopped = true;
			if (!task.cancel(true)) {
				log.info("GPO["+gpoNumber+"] task cannot be cancelled. GPO operation["+ parameters + "] aborted" );
				return null;
			}
		}
		
		long total = gop.getTotal();
		
		// A non-positive total means run until stopped: a total of 0 becomes Long.MAX_VALUE, which
		// the steady-level branch treats as holding the level without restoring it.
		if (total <= 0) {
			total = Long.MAX_VALUE;
		}
		return execute(gpoNumber, gop.getTon(), gop.getToff(), total, gop.getHigh());
	}
    
    /**
     * Multi-line variant. init sets gpos, so setValue drives every entry of gpos.
     */
    protected Object execute(int[] gpos, int tOn, int tOff, long total, boolean high) throws MCUException {
        if (service == null) {
            service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
        }
        stop = false;
        gpoTask = new GPOTask();
        gpoTask.init(gpos, tOn, tOff, total, high);
        task = service.scheduleTask(gpoTask, 0, TimeUnit.MILLISECONDS);

        if (task instanceof ActionFuture) {
        	return task;
        } else {
        	return new FutureWrapper<Object>(task);
        }
    }
	
    /**
     * Single-line variant. gpos stays unset, so setValue drives this line only, line 0 included.
     */
    protected Object execute(int gpo, int tOn, int tOff, long total, boolean high) throws MCUException {
        if (service == null) {
            service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
        }
        stop = false;
        gpoTask = new GPOTask();
        gpoTask.init(gpo, tOn, tOff, total, high);
        task = service.scheduleTask(gpoTask, 0, TimeUnit.MILLISECONDS);

        if (task instanceof ActionFuture) {
        	return task;
        } else {
        	return new FutureWrapper<Object>(task);
        }
    }

	@Override
	public void stop() throws MCUException {
        // Setting stop first ends a running blink loop at its next check; then gpoNumber is driven
        // to the inverse of the last operation's level. MCUExceptions pass through, and other
        // failures become code 5.
        stop = true;
        try {
            mcu.getGPIOManagement().setGPO(gpoNumber, !gpo.getHigh());
		} catch (MCUException e) {
			throw e;
		} catch (Exception e) {
			throw new MCUException(5, e);
		}
	}

    @Override
    public String []getParameters() {
        return new String [] {"PARAM_LINE", "PARAM_VALUE"};
    }

    @Override
    public Object []getOptions(String parameter) {
        if ("PARAM_LINE".equals(parameter)) {
			return new String [] {Integer.toString(gpoNumber)};
		} else if ("PARAM_VALUE".equals(parameter)) {
			return new String [] {"1","0"};
		}
        return new Object [0];
    }
    
	@Override
	public void setLine(int line) {
		gpoNumber = line;
	}

    /**
     * Callable run by the scheduler; call returns true when the pattern completes and null when
     * interrupted or failed, so the future's value tells the two apart.
     */
    private class GPOTask implements Callable {
        static final String NAME = "GPOTask";
        private int gpo;
		private int[] gpos;
		private int tOn;
		private int tOff;
		private long total;
		private boolean high;
		/**
		 * Set only by a newer execute that cancels this task, unlike the shared stop flag.
		 */
		private volatile boolean stopped;

        void init(int[] gpos, int tOn, int tOff, long total, boolean high) {
            this.gpo = 0;
        	this.gpos = gpos;
            this.tOn = tOn;
            this.tOff = tOff;
            this.total = total;
            this.high = high;
        }
        
        void init(int gpo, int tOn, int tOff, long total, boolean high) {
            this.gpo = gpo;
            this.tOn = tOn;
            this.tOff = tOff;
            this.total = total;
            this.high = high;
        }

        public String getName() {
            return NAME;
        }

        @Override
        public java.lang.Object call() throws Exception {
            try {
                // When both times are non-positive, a steady level is held instead of blinking.
                if (tOn <= 0 && tOff <= 0) {
                    setValue(high);
                    if (total > 0) {
                        try {
                            Thread.sleep(total);
                        } finally {
                            // A task cancelled by a newer op leaves the line to that op, and a
                            // level held until cancelled stays.
                            if (!stopped && total != Long.MAX_VALUE) {
                                setValue(!high);
                            }
                        }
                    }
                } else {
                    try {
    					long ts = System.currentTimeMillis();
                        setValue(high);
                        Thread.sleep(tOn);
                        boolean on = true;
                        // The condition is checked only between phases, so a run can overrun total
                        // by up to one phase. Example: with tOn 100, tOff 200 and total 1000, the
                        // line goes high at 0, 300, 600 and 900 ms, the check at 1000 fails, and
                        // finally drives it low when high is true.
                        while ((System.currentTimeMillis() - ts) < total && !stop && !stopped) {
                            if (on) {
                                setValue(!high);
                                Thread.sleep(tOff);
                                on = false;
                            } else {
                                setValue(high);
                                Thread.sleep(tOn);
                                on = true;
                            }
                        }
                    } finally {
                        // Runs whether the loop ends, is stopped or is interrupted, leaving the
                        // lines at the inverse level.
                        setValue(!high);
                    }
                }
                return true;
            } catch (InterruptedException ie) {
                // consider this stop
            } catch (Exception e) {
                log.error("gpo() Error: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("",e);
                }
            }
            return null;
        }
        
		/**
		 * The parameter shadows the field and is the level to write; listed lines are set in array
		 * order.
		 */
		private void setValue(boolean high) throws Exception {
			if (gpos == null) {
				mcu.getGPIOManagement().setGPO(gpo, high);
			} else {
				for (int gpo : gpos) {
					mcu.getGPIOManagement().setGPO(gpo, high);
				}
			}
		}
    }  
    
    /**
     * Standalone check that a ScheduledExecutorService future reports done once its 5-second task
     * finishes, polling every 100 ms; it touches no GPO lines.
     */
    public static void main(String []args) {
        try {
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(10);
            ScheduledFuture<?> scheduled = executor.schedule(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
            while (true) {
                if (scheduled.isDone()) {
                    System.out.println("DONE");
                    break;
                }
                Thread.sleep(100);
            }
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
