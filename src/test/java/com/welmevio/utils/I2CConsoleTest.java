package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class I2CConsoleTest {

	@Test
	public void aReadOnABusNeverInitedIsReportedAndTheConsoleGoesOn() throws Exception {
		String out = ConsoleRunner.run("rb\n3\n72\ninit\n3\nrb\n3\n72\nfoo\n", "\u0000", 2000, () -> new I2CConsole().run());
		int undefined = out.indexOf("handler for bus not 3 defined");
		int opened = out.lastIndexOf("Error executing");
		assertTrue(out, undefined > 0 && opened > undefined && out.lastIndexOf("Unknown command.") > opened);
	}
}
