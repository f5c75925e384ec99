/*
 * Boots the agent with DeployCopy on a copy of deploy/ in a temporary folder. The copy switches
 * sim1 and the sim system template to SynchReadMode and adds sim2, a copy of sim1 with its own id,
 * IP address and last byte of the spaced hex string. The test drains DeployCopy.Seen's inventory
 * queue until SYNCHRONOUS inventories from both devices have been seen, then stops the agent.
 */
package com.welmevio.device.impl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.spec.model.Inventory;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped asynchronous controller with two devices in the sequential read mode: the task
 * scheduler polls both and their inventories reach the processor.
 */
public class AsynchDeviceControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void sequentialDevicesArePolled() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		copy.replace("templates/systems/sim.xml", "AsynchReadMode", "SynchReadMode");
		copy.replace("conf/sim/META-INF/devices/sim1.xml", "AsynchReadMode", "SynchReadMode");
		// sim2's file is read from the copy itself, after the replacement above, so sim2 is in
		// SynchReadMode too.
		copy.write("conf/sim/META-INF/devices/sim2.xml", new String(java.nio.file.Files.readAllBytes(copy.base.resolve("conf/sim/META-INF/devices/sim1.xml")), "UTF-8")
				.replace("sim1", "sim2").replace("127.0.0.1", "127.0.0.3").replace("00 11 22 33 44 55", "00 11 22 33 44 56"));
		Start start = copy.start();
		try {
			Set<String> polled = new TreeSet<String>();
			// Inventories of other types are skipped. Each poll waits up to 30 s, and a null fails
			// with the ids seen so far.
			while (polled.size() < 2) {
				Inventory inv = DeployCopy.Seen.invs.poll(30, TimeUnit.SECONDS);
				assertNotNull("polled " + polled, inv);
				if (Inventory.Type.SYNCHRONOUS.equals(inv.getType())) polled.add(inv.getDeviceId());
			}
			// TreeSet keeps the ids sorted, so the expected string doesn't depend on polling
			// order.
			assertEquals("[sim1, sim2]", polled.toString());
		} finally {
			start.stop();
		}
	}
}
