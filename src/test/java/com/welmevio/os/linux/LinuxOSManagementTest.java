package com.welmevio.os.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** Commands configured by id run on the host's shell. */
public class LinuxOSManagementTest {

	@After
	public void clear() {
		System.clearProperty("com.welmevio.os.command.hello");
	}

	@Test
	public void aConfiguredCommandRunsAndAnUnknownIdFails() throws Exception {
		System.setProperty("com.welmevio.os.command.hello", "echo hi");
		LinuxOSManagement os = new LinuxOSManagement();
		assertEquals("hi", os.executeCommand("hello").trim());
		try {
			os.executeCommand("nothing-configured");
			fail();
		} catch (IOException e) {
			assertEquals("COMMAND_ID not found: nothing-configured", e.getMessage());
		}
	}
}
