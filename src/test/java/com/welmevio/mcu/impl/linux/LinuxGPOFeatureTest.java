package com.welmevio.mcu.impl.linux;

import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.op.GPOOp;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ihg.framework.service.services.SchedulerService;

import org.junit.Test;

/** A GPO op of a Linux board's output line runs on the scheduler and drives the line through the board's GPIO. */
public class LinuxGPOFeatureTest {

	private final Map<Integer, Boolean> lines = new ConcurrentHashMap<Integer, Boolean>();

	@Test(timeout = 10000)
	public void aHeldLineIsReleasedWhenTheSchedulerStops() throws Exception {
		final GPIOManagement board = (GPIOManagement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GPIOManagement.class }, (p, m, a) -> {
			if (m.getName().equals("setGPO"))
				lines.put((Integer) a[0], (Boolean) a[1]);
			return null;
		});
		LinuxBasedMCU mcu = new LinuxBasedMCU() {
			@Override
			public GPIOManagement getGPIOManagement() {
				return board;
			}
		};
		SchedulerService scheduler = new SchedulerService();
		LinuxGPOFeature f = new LinuxGPOFeature();
		f.setMCU(mcu);
		f.setLine(1);
		f.service = scheduler;
		f.execute(new GPOOp(1, true, 0, 0, 60000), null);
		while (!Boolean.TRUE.equals(lines.get(1))) Thread.sleep(10);
		// the agent's stop stops the scheduler, which interrupts the op
		scheduler.stop();
		while (!Boolean.FALSE.equals(lines.get(1))) Thread.sleep(10);
	}
}
