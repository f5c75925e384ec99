/*
 * Runs HostOSUtil with commands whose output it records under given names, first in-process to
 * check the CSV it appends to, then in a JVM of its own to check that the chart it logs outlives
 * the run.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostOSUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachRunAddsARowOfTheNamedOutputsToTheCSV() throws Exception {
		// Headless AWT lets the chart be drawn without a display.
		System.setProperty("java.awt.headless", "true");
		File csv = new File(tmp.getRoot(), "h.csv");
		// the row of an earlier run
		Files.write(csv.toPath(), "load,two\n5,2\n".getBytes(StandardCharsets.UTF_8));
		PrintStream old = System.out;
		System.setOut(new PrintStream(new java.io.ByteArrayOutputStream(), true));
		try {
			// Per the expected row 7,2, the output of "echo 7" lands under load and that of "echo
			// 2" under two.
			HostOSUtil.main(new String[] { "-i", "b1", "-c", "uptime", "-q", "echo 7", "-e", "load", "-r", "echo 2", "-g", "two", "-b", csv.getAbsolutePath() });
		} finally {
			System.setOut(old);
		}
		// The existing header and row are kept and one row is appended, without a second header.
		assertEquals(Arrays.asList("load,two", "5,2", "7,2"), Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
	}

	@Test(timeout = 60000)
	public void theChartItLogsIsStillThereAfterTheRun() throws Exception {
		File csv = new File(tmp.getRoot(), "h.csv");
		// A separate JVM lets the test look for the chart after that process has exited.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), HostOSUtil.class.getName(),
				"-i", "b1", "-c", "uptime", "-q", "echo 7", "-e", "load", "-b", csv.getAbsolutePath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		// The chart's location is taken from the output as the first absolute path ending in
		// _OSChart.png.
		Matcher m = Pattern.compile("(/\\S+_OSChart\\.png)").matcher(out);
		assertTrue(out, m.find());
		File chart = new File(m.group(1));
		try {
			assertTrue(chart + " is gone", chart.isFile() && chart.length() > 0);
		} finally {
			// Removes the chart and then its folder; deleting the folder simply fails if anything
			// else is left in it.
			chart.delete();
			chart.getParentFile().delete();
		}
	}
}
