package com.welmevio.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostOSUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachRunAddsARowOfTheNamedOutputsToTheCSV() throws Exception {
		System.setProperty("java.awt.headless", "true");
		File csv = new File(tmp.getRoot(), "h.csv");
		PrintStream old = System.out;
		System.setOut(new PrintStream(new java.io.ByteArrayOutputStream(), true));
		try {
			for (String v : new String[] { "5", "7" })
				HostOSUtil.main(new String[] { "-i", "b1", "-c", "uptime", "-q", "echo " + v, "-e", "load", "-r", "echo 2", "-g", "two", "-b", csv.getAbsolutePath() });
		} finally {
			System.setOut(old);
		}
		assertEquals(Arrays.asList("load,two", "5,2", "7,2"), Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
	}
}
