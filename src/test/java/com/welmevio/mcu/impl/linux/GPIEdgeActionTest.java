/*
 * Copies the shipped deploy folder into a temp folder and edits three of its config files. The
 * edits put the simulated device sim1 on the Linux MCU, which drives a sysfs-style GPIO tree of
 * two pins, and add an actuator that runs a GPO action on each GPI event. The agent is then
 * started on that copy through the KEONNBASE and KEONNDEPLOY properties. Writing 1 into the input
 * pin's value file must, after some delay, turn the output pin's value file to 1. The JUnit
 * timeout is the only bound on the wait loops.
 */
package com.welmevio.mcu.impl.linux;

import static org.junit.Assert.assertEquals;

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
 * The shipped deploy with the device's MCU on a board whose GPIO is a sysfs tree (a temp folder)
 * and an action on GPI events: an edge on the input line becomes a GPI event of the device, and
 * the action drives the output line.
 */
public class GPIEdgeActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the whole file, replaces every literal occurrence of what and writes it back. If the
	 * anchor text is absent, the file is left as it was and no error is raised.
	 */
	private static void replace(File f, String what, String with) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Files.write(f.toPath(), s.replace(what, with).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Trim drops the newline or spaces around the level, so the result compares as "0" or "1".
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
	}

	@Test(timeout = 90000)
	public void anInputEdgeRunsTheActionOfGPIEvents() throws Exception {
		Path deploy = tmp.newFolder("deploy").toPath();
		// Files.walk lists each directory before its contents, so every folder exists before a
		// file is copied into it.
		try (Stream<Path> files = Files.walk(Paths.get("deploy"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// The first entry is deploy itself, which relativizes to an empty path and
				// resolves to the temp deploy folder. That folder exists, so createDirectories
				// does nothing for it.
				Path to = deploy.resolve(Paths.get("deploy").relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		for (String pin : new String[] { "60", "61" }) {
			File d = tmp.newFolder("gpio" + pin);
			for (String f : new String[] { "value", "direction", "edge" }) {
				// The value file starts at level 0; direction and edge start empty.
				Files.write(new File(d, f).toPath(), (f.equals("value") ? "0" : "").getBytes(StandardCharsets.US_ASCII));
			}
		}
		// ${pin} is left in the string for the GPIO management to fill with each pin's number.
		String base = tmp.getRoot().getAbsolutePath() + "/gpio${pin}";
		File conf = deploy.resolve("conf").toFile();
		replace(new File(conf, "META-INF/connectors.xml"), "</aliases>", "<SYSFS_GPIO scope=\"singleton\"><class>com.welmevio.os.io.LinuxBasedGPIOManagement</class>"
				+ "<gpioDirectory>" + base + "</gpioDirectory><gpioValueFile>" + base + "/value</gpioValueFile>"
				+ "<gpioDirectionFile>" + base + "/direction</gpioDirectionFile><gpioEdgeFile>" + base + "/edge</gpioEdgeFile>"
				+ "<exportCommand>true</exportCommand><unexportCommand>true</unexportCommand><directionCommand>true</directionCommand><edgeCommand>true</edgeCommand>"
				+ "<disableADC>true</disableADC><disablePWM>true</disablePWM><asynchDataSampleDelay>1</asynchDataSampleDelay><gpios>"
				+ "<gpio><class>com.welmevio.os.io.LinuxBasedGPIOManagement$Gpio</class><number>1</number><block>1</block><line>28</line><outDirection>false</outDirection></gpio>"
				+ "<gpio><class>com.welmevio.os.io.LinuxBasedGPIOManagement$Gpio</class><number>1</number><block>1</block><line>29</line><outDirection>true</outDirection></gpio>"
				+ "</gpios></SYSFS_GPIO></aliases>");
		// The text to replace must match the shipped sim1.xml exactly, or sim1 keeps its MSP430
		// simulator and the output never changes.
		replace(new File(conf, "sim/META-INF/devices/sim1.xml"), "<mcu><class>com.welmevio.mcu.impl.msp430.MSP430</class><gpioType>com.welmevio.os.io.TIAM335XManagementSimulator</gpioType></mcu>",
				"<mcu><class>" + LinuxBasedMCU.class.getName() + "</class><gpioType>SYSFS_GPIO</gpioType><dateCommand>date -R</dateCommand>"
						+ "<gpoFeatureImplClass>" + LinuxGPOFeature.class.getName() + "</gpoFeatureImplClass><gpoFeatureClass>com.welmevio.spec.mcu.GPOFeature</gpoFeatureClass></mcu>");
		replace(deploy.resolve("templates/systems/sim.xml").toFile(), "</readModes>", "</readModes><actuators><actuator>"
				+ "<class>com.welmevio.framework.impl.actuator.DefaultActuatorMap</class><event>GPI</event><action>"
				+ "<class>com.welmevio.device.impl.action.DeviceBasedGPOAction</class><id>lamp</id><line>1</line><ton>2000</ton><toff>50</toff><total>2000</total>"
				+ "</action></actuator></actuators>");

		// Both properties must be set before the agent starts, because they point it at the edited
		// copy.
		System.setProperty("KEONNBASE", deploy.toString());
		System.setProperty("KEONNDEPLOY", conf.toString());
		final Start start = new Start();
		Thread t = new Thread(start::start);
		// A daemon thread cannot keep the JVM alive if start hangs.
		t.setDaemon(true);
		t.start();
		try {
			while (!start.isStarted()) {
				Thread.sleep(100);
			}
			File in = new File(tmp.getRoot(), "gpio60/value");
			File out = new File(tmp.getRoot(), "gpio61/value");
			// the board polls its lines once its GPIO has been inited
			Thread.sleep(8000);
			// Before any edge, the output line must still be low.
			assertEquals("0", read(out));
			// Writing 1 over the 0 is the rising edge the polling board reports as a GPI event.
			Files.write(in.toPath(), "1".getBytes(StandardCharsets.US_ASCII));
			// The loop has no bound of its own; the 90 s timeout fails the test if the action
			// never drives the line.
			while (!read(out).equals("1")) {
				Thread.sleep(50);
			}
		} finally {
			// Stopping in finally shuts the agent down even when an assertion fails.
			start.stop();
		}
	}
}
