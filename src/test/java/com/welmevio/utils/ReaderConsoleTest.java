package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The console against the simulated serial M6e (4 GPO lines); quit's System.exit is turned into an exception. */
public class ReaderConsoleTest {

	@Before
	public void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void releaseExit() {
		System.setSecurityManager(null);
	}

	@Test
	public void ioSetsAGpoLineAndRejectsALineTheModuleLacks() throws Exception {
		String out = ConsoleRunner.run("io\n2\ntrue\nio\n9\ntrue\nquit\n", "\u0000", 10000,
				() -> {
					try {
						ReaderConsole.main(new String[] { "-h", "eapi:///dev/ttyS0" });
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
		assertTrue(out, out.contains("Connecting to reader: eapi:///dev/ttyS0"));
		assertEquals(out, 2, out.split("Type value \\(true/false\\):", -1).length - 1);
		// line 2 is taken, line 9 fails once, then quit ends the console
		assertEquals(out, 1, out.split("Error executing", -1).length - 1);
		assertTrue(out, out.contains("Exiting..."));
	}
}
