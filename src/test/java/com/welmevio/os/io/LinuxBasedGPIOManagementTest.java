/*
 * Drives LinuxBasedGPIOManagement, built by ClassFactoryManager from a config map, against
 * gpio<pin> folders made under a temp folder. One test checks that pin numbers map to folders as
 * block*32+line. It also checks that an output drives its value file, that an inverted output
 * writes the opposite level and that an input picks up a file change. The other test runs real
 * shell commands for export and unexport to show that forceUnexport removes and recreates the
 * line. Each test stores its instance in gpio so the @After method shuts it down.
 */
package com.welmevio.os.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GPIO lines through a sysfs tree (a temp folder standing in for /sys/class/gpio). */
public class LinuxBasedGPIOManagementTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test sets this field so stop can shut down the sampling the instance runs.
	 */
	LinuxBasedGPIOManagement gpio;

	@After
	public void stop() {
		// The field stays null when a test fails before creating the instance.
		if (gpio != null)
			gpio.shutdown();
	}

	/**
	 * Creates the gpio<pin> folder with its value, direction and edge files and returns the value
	 * file. newFolder fails on a name that already exists, so each pin can be made only once per
	 * test.
	 */
	File line(int pin, String value) throws Exception {
		File d = tmp.newFolder("gpio" + pin);
		for (String f : new String[] {"value", "direction", "edge"})
			Files.write(new File(d, f).toPath(), (f.equals("value") ? value : "").getBytes(StandardCharsets.US_ASCII));
		return new File(d, "value");
	}

	/** The management of the given lines on the sysfs tree in tmp, without ADC and PWM. */
	Map<String, Object> management(Map<String, Object>... lines) {
		// ${pin} is filled by the management with each line's pin number.
		String base = tmp.getRoot().getAbsolutePath() + "/gpio${pin}";
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("class", LinuxBasedGPIOManagement.class.getName());
		m.put("gpioDirectory", base);
		m.put("gpioValueFile", base + "/value");
		m.put("gpioDirectionFile", base + "/direction");
		m.put("gpioEdgeFile", base + "/edge");
		m.put("disableADC", "true");
		// A 1 ms sample delay keeps the input's change visible well within the polling deadline.
		m.put("asynchDataSampleDelay", "1");
		m.put("disablePWM", "true");
		Map<String, Object> gpios = new HashMap<String, Object>();
		// The list sits under a gpio key inside gpios, the same nesting as <gpios><gpio> in the
		// XML config.
		gpios.put("gpio", Arrays.asList(lines));
		m.put("gpios", gpios);
		return m;
	}

	/**
	 * Every value is a string, as it would arrive from the XML config.
	 */
	static Map<String, Object> pin(int number, int block, int line, boolean out, boolean invert) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("class", LinuxBasedGPIOManagement.Gpio.class.getName());
		m.put("number", "" + number);
		m.put("block", "" + block);
		m.put("line", "" + line);
		m.put("outDirection", "" + out);
		m.put("invert", "" + invert);
		return m;
	}

	@Test
	public void linesAreTheValueFilesOfBlockTimes32PlusLine() throws Exception {
		File in = line(60, "0");
		File out = line(61, "0");
		File inverted = line(62, "0");
		Map<String, Object> m = management(pin(1, 1, 28, false, false), pin(2, 1, 29, true, false), pin(3, 1, 30, true, true));
		// The shell's true command succeeds without touching the files, so init works on the
		// pre-made folders.
		for (String c : new String[] {"exportCommand", "unexportCommand", "directionCommand", "edgeCommand"})
			m.put(c, "true");
		gpio = (LinuxBasedGPIOManagement) ClassFactoryManager.getGlobal().getInstance(m);
		assertTrue(gpio.init());

		gpio.setGPO(2, true);
		assertEquals("1", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).trim());
		gpio.setGPO(3, true);
		// An inverted line set high writes 0 to its value file.
		assertEquals("0", new String(Files.readAllBytes(inverted.toPath()), StandardCharsets.US_ASCII).trim());

		assertFalse(gpio.getGPI(1));
		Files.write(in.toPath(), "1".getBytes(StandardCharsets.US_ASCII));
		// The input is sampled rather than read on each call, so the new level is polled for up to
		// 8 s at 20 ms steps.
		long end = System.currentTimeMillis() + 8000;
		while (!gpio.getGPI(1) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(gpio.getGPI(1));
	}

	/** With forceUnexport an exported line is unexported and exported again, so its value file is there to drive. */
	@Test
	public void forceUnexportExportsTheLineAgain() throws Exception {
		File out = line(61, "0");
		String base = tmp.getRoot().getAbsolutePath() + "/gpio${pin}";
		Map<String, Object> m = management(pin(2, 1, 29, true, false));
		// mkdir fails on an existing folder and the && chain then stops. So export can only
		// rebuild the folder after the rm -r unexport has removed the one made by line(61).
		m.put("exportCommand", "mkdir " + base + " && printf 0 > " + base + "/value && : > " + base + "/direction && : > " + base + "/edge");
		m.put("unexportCommand", "rm -r " + base);
		m.put("directionCommand", "true");
		m.put("edgeCommand", "true");
		m.put("forceUnexport", "true");
		gpio = (LinuxBasedGPIOManagement) ClassFactoryManager.getGlobal().getInstance(m);
		assertTrue(gpio.init());

		gpio.setGPO(2, true);
		// The value file that setGPO writes is the one the export command recreated with 0.
		assertEquals("1", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).trim());
	}
}
