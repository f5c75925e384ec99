package com.welmevio.impl.device.scheduler;

import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.spec.model.Inventory;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A device in the SYNCH controller mode on a cron, set for every device (___ANY_DEVICE_ID___):
 * each tick the scheduler's read task polls it and the inventory reaches the processor.
 */
public class DefaultDeviceSchedulerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void aSynchDeviceOnCronIsPolledEachTick() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		copy.replace("templates/systems/sim.xml", "AsynchReadMode", "SynchReadMode");
		copy.replace("conf/sim/META-INF/devices/sim1.xml", "AsynchReadMode", "SynchReadMode");
		copy.replace("conf/META-INF/connectors.xml", "<controllerMode>CONTROLLER_MODE_ASYNCH</controllerMode>",
				"<controllerMode>CONTROLLER_MODE_SYNCH</controllerMode><cronSpec>@500</cronSpec>");
		Start start = copy.start();
		try {
			Inventory inv;
			do {
				inv = DeployCopy.Seen.invs.poll(30, TimeUnit.SECONDS);
				assertNotNull("no inventory on cron", inv);
			} while (!Inventory.Type.SYNCHRONOUS.equals(inv.getType()));
		} finally {
			start.stop();
		}
	}
}
