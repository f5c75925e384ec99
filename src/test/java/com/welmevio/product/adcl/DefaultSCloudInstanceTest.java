/*
 * Stops a DefaultSCloudInstance whose OS commands come from system properties. Counting 3 client
 * processes marks the client as running, and the first shutdown command is left unset. The second
 * command appends to a temp file, which must then hold exactly one line.
 */
package com.welmevio.product.adcl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Stopping a running cloud client goes through its OS commands. */
public class DefaultSCloudInstanceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void aFailedShutdownCommandFallsBackToTheSecond() throws Exception {
		// The instance resolves its configuration against the deploy directory of the checked-out
		// project.
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Path ran = tmp.newFolder().toPath().resolve("ran");
		// A zero wait after the flush keeps the stop from pausing.
		System.setProperty("com.welmevio.scloud.WaitAfterFlush", "0");
		// three processes counted means a running client; the first shutdown command is not set
		System.setProperty("com.welmevio.os.command.scloud.KClientCount", "echo 3");
		// Clearing ShutdownX makes sure no earlier setting supplies the first shutdown command.
		System.clearProperty("com.welmevio.os.command.scloud.ShutdownX");
		// The >> redirect creates the file on first use and appends one line for each run.
		System.setProperty("com.welmevio.os.command.scloud.ShutdownX2", "echo shutdown >> " + ran);
		try {
			new DefaultSCloudInstance().stop();
			// Exactly one shutdown line shows that the second command ran once.
			assertEquals("shutdown\n", Files.readString(ran));
		} finally {
			// The properties are cleared so they do not leak into other tests that read the same
			// command ids.
			System.clearProperty("com.welmevio.scloud.WaitAfterFlush");
			System.clearProperty("com.welmevio.os.command.scloud.KClientCount");
			System.clearProperty("com.welmevio.os.command.scloud.ShutdownX2");
		}
	}
}
