package com.welmevio.device.impl.controller;

import static org.junit.Assert.assertNotNull;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots the agent on a copy of deploy/ with the synchronous controller and sim1 in a sequential
 * read mode: each cycle polls sim1 and its inventory reaches the processor.
 */
public class SynchDeviceControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void polledInventoriesReachTheProcessor() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		for (String f : new String[] { "conf/sim/META-INF/devices/sim1.xml", "templates/systems/sim.xml" }) {
			copy.replace(f, "AsynchReadMode", "SynchReadMode");
		}
		copy.replace("conf/META-INF/connectors.xml", "com.welmevio.device.impl.controller.AsynchDeviceController</class>", SynchDeviceController.class.getName()
				+ "</class><asynchCache><class>net.ihg.util.cache.SoftHardLRUCacheX</class><softSize>200</softSize><hardSize>200</hardSize></asynchCache>");
		Start start = copy.start();
		try {
			assertNotNull("no polled inventory reached the processor", DeployCopy.Seen.invs.poll(20, TimeUnit.SECONDS));
		} finally {
			start.stop();
		}
	}
}
