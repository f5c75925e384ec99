package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class I2CConsoleTest {

	@Test
	public void aReadOnABusNeverInitedIsReportedAndTheConsoleGoesOn() throws Exception {
		String out = ConsoleRunner.run("rb\n3\n72\ninit\n3\nrb\n3\n72\nfoo\n", "\u0000", 2000, () -> new I2CConsole().run());
		int undefined = out.indexOf("handler for bus not 3 defined");
		int opened = out.lastIndexOf("Error executing");
		assertTrue(out, undefined > 0 && opened > undefined && out.lastIndexOf("Unknown command.") > opened);
	}

	@Test
	public void endOfInputEndsTheConsoleAsQuitDoes() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				I2CConsole.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write("init\n1\n".getBytes(StandardCharsets.UTF_8));
		}
		try {
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}
}
