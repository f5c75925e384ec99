package com.welmevio.util;

import static org.junit.Assert.assertTrue;

import com.welmevio.agent.Start;
import com.welmevio.utils.ConsoleRunner;

import org.junit.Test;

/** The console starts the agent of the shipped deploy folder and feeds its synthetic reads into the agent's processor. */
public class PerfTesterConsoleTest {

	@Test(timeout = 60000)
	public void startFeedsTheChosenRateIntoTheProcessor() throws Exception {
		System.setProperty("KEONNBASE", "deploy");
		System.setProperty("KEONNDEPLOY", "deploy/conf");
		try {
			String out = ConsoleRunner.run("start\nfalse\n400\n", "INVENTORY device: device ID", 30000, () -> PerfTesterConsole.main(new String[0]));
			assertTrue(out, out.contains("Throughput: 400"));
			assertTrue(out, out.contains("Real throughput: "));
			// the configured EchoInventoryProcessor logs each generated inventory
			assertTrue("no generated read reached the processor\n" + out, out.contains("INVENTORY device: device ID"));
		} finally {
			new Start().stop();
		}
	}
}
