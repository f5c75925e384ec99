/*
 * GPIO management for i.MX6 boards, built on the Linux-based implementation, that adds PWM lines
 * created from configuration. IMX6PWM drives a line only by writing a brightness value to its
 * duty-cycle file. Its start and run-file steps do nothing, and duty changes go through the
 * brightness path. start schedules a one-shot task on the Scheduler service. The task sets the
 * frequency, applies the duty, optionally switches on and off for the requested duration, and
 * writes 0 in a finally block.
 */
package com.welmevio.os.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;

public class IMX6GPIOManagement extends LinuxBasedGPIOManagement {

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Each pwm map becomes an instance through the class factory, gets the shared usePeriod
        // flag, and is registered under its number; a repeated number replaces the earlier entry.
        List<Map> l = ch.getList("pwms", "pwm");
        if (l != null) {
            for (Map m : l) {
                PWM pwm = (PWM) ClassFactoryManager.getGlobal().getInstance(m);
                pwm.usePeriod = pwmUsePeriod;
                pwms.put(pwm.number, pwm);
            }
        }
    }

    @Override
    public synchronized boolean init() {
        // Returns early once initialized so repeated calls don't redo the base initialization.
        if (inited) return true;
        return super.init();
    }

    @Override
    public String getID() {
        return "IMX9_GPIO";
    }

    public static class IMX6PWM extends LinuxBasedGPIOManagement.PWM {

        /**
         * Full-scale value that a 0–100 percent is scaled to when usePeriod is set.
         */
        private final static float MAX_BRIGHTNESS = 248.0f;
        private ScheduledFuture<?> task;

        @Override
        public void onInit() {
            super.onInit();
            getConfigurationHelper();

        }

        @Override
        protected void setRunFile(String on) throws FileNotFoundException {
            // Do nothing
        }

        @Override
        protected void cmdSetDutyPWM(int duty) throws IOException {
            cmdSetBrightnessPWM(duty);
        }

        @Override
        protected void cmdStartStopPWM(final boolean start) throws IOException {
            // do nothing
        }

        protected void cmdSetBrightnessPWM(int percent) throws IOException {
            if (usePeriod && percent != 0) {
                // With usePeriod set, 50 becomes (int)(0.5 × 248) = 124 and 100 becomes 248, while
                // 0 stays 0. Without it, the value is written unchanged.
                percent = (int) ((float) percent / 100.0f * MAX_BRIGHTNESS);
            }

            // An unknown current value (null or -1) is first read from the file; an unparseable
            // line gives -1, so the comparison below lets the write through.
            if (currentDutyCyle == null || currentDutyCyle == -1) {
                try {
                    currentDutyCyle = ObjectHelper.figureOutInteger(dutyCycleFile.readLine(), -1);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            // Writes only when the value changes, rewinding so that the number is written at the
            // start of the file.
            if (percent != currentDutyCyle) {
                dutyCycleFile.seek(0);
                dutyCycleFile.writeBytes(Integer.toString(percent));
                currentDutyCyle = percent;
            }
        }

        protected ScheduledFuture<?> start(final PWMOptions options, GPIOManagement gpioManagement) throws Exception {
            Map<String, Object> m = new HashMap<>();
            m.put("pin", id);
            m.put("freq", options.getFrequency());

            // A zero duration schedules nothing and returns null.
            if (options.getDuration() == 0l) return null;
            SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");

            // Runs once after 1 ms; the future is kept in the task field and returned.
            task = service.scheduleTask(new SchedulerServiceCallback() {
                @Override
                public String getName() {
                    return "Thread[GPIO]";
                }

                @Override
                public boolean callback() {
                    try {
                        if (verbose) log.info("IMX6PWM. Starting execution...");

                        // Brightness drops to 0 before the frequency changes, then rises to the
                        // requested duty.
                        cmdSetBrightnessPWM(0);
                        cmdSetFreqPWM(options.getFrequency());
                        cmdSetBrightnessPWM(options.getDutyCycle());

                        try {
                            boolean started = true;
                            // With a positive on time, the loop is on for TOn and off for TOff
                            // until Duration ms have passed. Time is checked only between cycles,
                            // so a run can overrun by up to one cycle. E.g. Duration 1000, TOn 200
                            // and TOff 300 give two cycles, ending at about 1000 ms.
                            if (options.getTOn() > 0) {
                                long l = System.currentTimeMillis();
                                while (System.currentTimeMillis() - l < options.getDuration()) {
                                    if (!started) {
                                        cmdSetBrightnessPWM(options.getDutyCycle());
                                        started = true;
                                    }
                                    Thread.sleep(options.getTOn());

                                    cmdSetBrightnessPWM(0);
                                    started = false;
                                    Thread.sleep(options.getTOff());
                                }
                            } else {
                                Thread.sleep(options.getDuration());
                            }

                        } finally {
                            // Turns the output off even when a sleep or a write fails.
                            cmdSetBrightnessPWM(0);
                        }
                        if (verbose) log.info("IMX6PWM. Execution ended.");
                        return true;
                    } catch (IOException e) {
                        log.info("IOError starting PWM line " + number + " with options: " + options + ". Error msg: " + e.getMessage());
                        if (log.isDebugEnabled()) log.debug("", e);
                    } catch (InterruptedException e) {
                        log.info("Error starting PWM line " + number + " with options: " + options + ". Error msg: " + e.getMessage());
                        if (log.isDebugEnabled()) log.debug("", e);
                    }
                    // Reached only after an IO error or an interruption has been logged; a normal
                    // run returns true above.
                    return false;
                }


            }, 1, TimeUnit.MILLISECONDS);

            return task;
        }


    }
}
