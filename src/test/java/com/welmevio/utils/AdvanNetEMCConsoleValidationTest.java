package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import com.welmevio.agent.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EMC console's test cycles against the agent on a copy of the shipped deploy folder whose
 * simulated reader reads three tags five times a second and replaces their EPCs after 6 s.
 */
public class AdvanNetEMCConsoleValidationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void calibratedTagsReplacedByAsManyOthersAreATestError() throws Exception {
		final Start start = AdvanNetEMCConsoleTest.agent(tmp, "<voidPeriod>200</voidPeriod><changeEPCPeriod>6000</changeEPCPeriod>");
		try {
			String out = ConsoleRunner.run("start\n1\n", "But received[3]", 40000,
					() -> AdvanNetEMCConsole.main(new String[] { "-h", "127.0.0.1", "-c", "3000" }));
			assertTrue(out, out.contains("TOTAL tags calibrated: 3"));
			// the three new EPCs are as many as the calibrated ones, but not the same tags
			assertTrue(out, out.contains("TEST ERROR: Expecting[3]") && out.contains("But received[3]"));
		} finally {
			start.stop();
		}
	}
}
