package com.welmevio.mcu.impl.linux;

import static org.junit.Assert.assertEquals;

import com.welmevio.framework.spec.actuator.ActionFuture;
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

	private LinuxBasedMCU board() {
		final GPIOManagement board = (GPIOManagement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { GPIOManagement.class }, (p, m, a) -> {
			if (m.getName().equals("setGPO"))
				lines.put((Integer) a[0], (Boolean) a[1]);
			return null;
		});
		return new LinuxBasedMCU() {
			@Override
			public GPIOManagement getGPIOManagement() {
				return board;
			}
		};
	}

	@Test(timeout = 10000)
	public void aHeldLineIsReleasedWhenTheSchedulerStops() throws Exception {
		SchedulerService scheduler = new SchedulerService();
		LinuxGPOFeature f = new LinuxGPOFeature();
		f.setMCU(board());
		f.setLine(1);
		f.service = scheduler;
		f.execute(new GPOOp(1, true, 0, 0, 60000), null);
		while (!Boolean.TRUE.equals(lines.get(1))) Thread.sleep(10);
		// the agent's stop stops the scheduler, which interrupts the op
		scheduler.stop();
		while (!Boolean.FALSE.equals(lines.get(1))) Thread.sleep(10);
	}

	/** Line 0, the default line, is driven for the op's time and then released. */
	@Test(timeout = 10000)
	public void theDefaultLineZeroIsDriven() throws Exception {
		LinuxGPOFeature f = new LinuxGPOFeature();
		f.setMCU(board());
		f.service = new SchedulerService();
		ActionFuture<?> done = (ActionFuture<?>) f.execute(new GPOOp(0, true, 0, 0, 10), null);
		assertEquals(Boolean.TRUE, done.get());
		assertEquals(Boolean.FALSE, lines.get(0));
	}
}
