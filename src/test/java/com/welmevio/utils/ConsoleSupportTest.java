package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsoleSupportTest {

	@Test
	public void mainPrintsTheOkBannerThenTheErrorBanner() throws Exception {
		String out = ConsoleRunner.run("", "\u0000", 5000, () -> ConsoleSupport.main(new String[0]));
		int ok = out.indexOf("** |        |     |/     ");
		int error = out.indexOf("** |-------    |------|    |------|");
		assertTrue(out, ok > 0 && error > ok);
	}
}
