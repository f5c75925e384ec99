package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import com.welmevio.agent.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EMC console against the agent (REST 3161, data stream 3177) on a copy of the shipped deploy
 * folder whose simulated reader reads three fixed tags five times a second.
 */
public class AdvanNetEMCConsoleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void startCalibratesTheTagsTheReaderSees() throws Exception {
		final Start start = agent(tmp, "<voidPeriod>200</voidPeriod><changeEPCPeriod>3600000</changeEPCPeriod>");
		try {
			String out = ConsoleRunner.run("start\n1\n", "Ignored sensors", 40000,
					() -> AdvanNetEMCConsole.main(new String[] { "-h", "127.0.0.1", "-c", "3000" }));
			assertTrue(out, out.contains("[INFO] Device ID is: sim1"));
			assertTrue(out, out.contains("TOTAL tags calibrated: 3"));
			// the device's gpioAll answers the simulated MCU's GPI lines
			assertTrue(out, out.contains("Calibrated GPI values: {GPI1=false, GPI2=false}"));
		} finally {
			start.stop();
		}
	}

	/**
	 * Starts the agent on a copy of the shipped deploy folder whose simulated reader reads three
	 * tags a burst with the given timing, and waits until it has started.
	 */
	static Start agent(TemporaryFolder tmp, String timing) throws Exception {
		Path deploy = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(Paths.get("deploy"))) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				if (p.endsWith("sim1.xml"))
					text = text.replace("<minReads>10</minReads>", "<minReads>3</minReads>").replace("<maxReads>11</maxReads>", "<maxReads>4</maxReads>")
							.replace("<voidPeriod>1000</voidPeriod>", timing);
				Path copy = deploy.resolve(Paths.get("deploy").relativize(p));
				Files.createDirectories(copy.getParent());
				Files.write(copy, text.getBytes(StandardCharsets.UTF_8));
			}
		}
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		System.setProperty("KEONNBASE", deploy.toString());
		System.setProperty("KEONNDEPLOY", new File(deploy.toFile(), "conf").getPath());
		// the simulated device has no sensors, its tags answer at -70 dBm, and there is no sound card
		System.setProperty("com.welmevio.emc.IgnorSensor", "true");
		System.setProperty("com.welmevio.emc.MinTagRSSI", "-80");
		System.setProperty("com.welmevio.emc.DisableSound", "true");
		final Start start = new Start();
		Thread t = new Thread(start::start);
		t.setDaemon(true);
		t.start();
		while (!start.isStarted())
			Thread.sleep(100);
		return start;
	}
}
