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
 * The EMC console's test cycles against the agent on a copy of the shipped deploy folder whose
 * simulated reader reads three tags five times a second and replaces their EPCs after 6 s.
 */
public class AdvanNetEMCConsoleValidationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void calibratedTagsReplacedByAsManyOthersAreATestError() throws Exception {
		Path deploy = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(Paths.get("deploy"))) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				if (p.endsWith("sim1.xml"))
					text = text.replace("<minReads>10</minReads>", "<minReads>3</minReads>").replace("<maxReads>11</maxReads>", "<maxReads>4</maxReads>")
							.replace("<voidPeriod>1000</voidPeriod>", "<voidPeriod>200</voidPeriod><changeEPCPeriod>6000</changeEPCPeriod>");
				Path copy = deploy.resolve(Paths.get("deploy").relativize(p));
				Files.createDirectories(copy.getParent());
				Files.write(copy, text.getBytes(StandardCharsets.UTF_8));
			}
		}
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		System.setProperty("KEONNBASE", deploy.toString());
		System.setProperty("KEONNDEPLOY", new File(deploy.toFile(), "conf").getPath());
		System.setProperty("com.welmevio.emc.IgnorSensor", "true");
		System.setProperty("com.welmevio.emc.MinTagRSSI", "-80");
		System.setProperty("com.welmevio.emc.DisableSound", "true");
		final Start start = new Start();
		Thread t = new Thread(start::start);
		t.setDaemon(true);
		t.start();
		try {
			while (!start.isStarted())
				Thread.sleep(100);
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
