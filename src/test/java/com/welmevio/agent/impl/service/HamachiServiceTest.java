/*
 * Each test needs write access to /usr/bin and no hamachi there, else assumeTrue skips it. The
 * first test writes a shell script standing in for the client and registers HamachiService in a
 * services.xml of a temporary deploy folder. It then starts the services and the REST service,
 * enables the keeper with a nickname over REST, and polls the script's call log until set-nick
 * appears. The other two tests check that empty status output gives no throw and that a client
 * that cannot start is not retried at once. Every script written is deleted in finally.
 */
package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.framework.impl.rest.APIRESTContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Hamachi keeper, configured through the agent's REST API, drives the hamachi client: a fake
 * /usr/bin/hamachi that answers its status and logs the commands it gets (root only).
 */
public class HamachiServiceTest {

	/**
	 * The fixed path the service runs; the tests write and delete it, so they do not run where a
	 * real client is installed.
	 */
	private static final File HAMACHI = new File("/usr/bin/hamachi");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test(timeout = 40000)
	public void theKeeperEnabledThroughItsResourceLogsInAndSetsTheNickname() throws Exception {
		assumeTrue("needs to write /usr/bin/hamachi", !HAMACHI.exists() && HAMACHI.getParentFile().canWrite());
		File calls = new File(dir.getRoot(), "calls");
		File state = new File(dir.getRoot(), "state");
		// The script appends its arguments to calls and keeps a status in state, starting at
		// offline. login switches it to logged in, and with no arguments it prints the status and
		// an empty nickname line.
		Files.write(HAMACHI.toPath(), ("#!/bin/sh\necho \"$*\" >> " + calls + "\n"
				+ "[ -f " + state + " ] || echo offline > " + state + "\n"
				+ "case \"$1\" in\nlogin) echo 'logged in' > " + state + ";;\n"
				+ "'') printf '  status     : %s\\n  nickname   : \\n' \"$(cat " + state + ")\";;\nesac\n").getBytes(StandardCharsets.UTF_8));
		HAMACHI.setExecutable(true);
		File meta = dir.newFolder("META-INF");
		Files.write(new File(meta, "services.xml").toPath(), ("<services><service><name>Hamachi</name><class>"
				+ HamachiService.class.getName() + "</class></service></services>").getBytes(StandardCharsets.UTF_8));
		// the shipped deploy folder's aliases; the services of this test's folder
		ApplicationName.setAppDeployDir("deploy/conf");
		// Services are loaded from the temporary folder, while aliases come from the shipped one
		// set above.
		System.setProperty("KEONNDEPLOY", dir.getRoot().getPath());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("com.welmevio.advannetlib.RestPort", String.valueOf(port));
		AdvanNetRestService rest = new AdvanNetRestService();
		try {
			ServiceManager.getGlobal().loadAllServices();
			ServiceManager.getGlobal().startServices();
			rest.init(new HashMap<String, Object>(Map.of("port", String.valueOf(port))));
			rest.start();
			AdvanNetLibUtil.putResourceAsMap(new DefaultAdvanNetServerInstance(InetAddress.getLoopbackAddress()),
					"/system/services/byId/Hamachi", new HashMap<String, Object>(Map.of("enabled", "true", "nickname", "reader-1")));
			// The keeper acts on its own thread, so the log is polled until the nickname shows;
			// the 40 s timeout bounds the loop.
			while (!calls.exists() || !Files.readString(calls.toPath()).contains("set-nick reader-1"))
				Thread.sleep(200);
			// login is expected too, because the fake client started offline.
			assertTrue(Files.readString(calls.toPath()).contains("login"));
		} finally {
			rest.stop();
			HAMACHI.delete();
		}
	}

	/** A status command that prints nothing gives no variables, rather than a throw that ends the polling. */
	@Test
	public void anEmptyStatusOutputGivesNoVariables() throws Exception {
		assumeTrue("needs to write /usr/bin/hamachi", !HAMACHI.exists() && HAMACHI.getParentFile().canWrite());
		// A script that prints nothing, so the status output is empty; the test passes if
		// refreshVariableMap returns without throwing.
		Files.write(HAMACHI.toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
		HAMACHI.setExecutable(true);
		try {
			new HamachiService().refreshVariableMap();
		} finally {
			HAMACHI.delete();
		}
	}

	/** A status command that cannot be started waits its turn like any other cycle. */
	@Test(timeout = 20000)
	public void aStatusCommandThatCannotStartIsNotRetriedAtOnce() throws Exception {
		assumeTrue("needs no /usr/bin/hamachi", !HAMACHI.exists());
		HamachiService hamachi = new HamachiService();
		hamachi.init(new HashMap<String, Object>());
		PrintStream err = System.err;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		System.setErr(new PrintStream(traces, true));
		try {
			// setCall is switched on around fromXMap and back off in finally.
			APIRESTContext.getGlobal().setCall(true, false);
			hamachi.fromXMap(new HashMap<String, Object>(Map.of("enabled", "true")));
			Thread.sleep(1000);
		} finally {
			APIRESTContext.getGlobal().setCall(false, false);
			System.setErr(err);
		}
		// With no hamachi binary each run fails with "Cannot run program". Splitting gives one
		// more part than occurrences, so at most 3 parts means at most two failed runs in the
		// second slept.
		assertTrue(traces.toString().split("Cannot run program").length <= 3);
	}
}
