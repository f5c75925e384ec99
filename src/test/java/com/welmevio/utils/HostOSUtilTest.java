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
		// the row of an earlier run
		Files.write(csv.toPath(), "load,two\n5,2\n".getBytes(StandardCharsets.UTF_8));
		PrintStream old = System.out;
		System.setOut(new PrintStream(new java.io.ByteArrayOutputStream(), true));
		try {
			HostOSUtil.main(new String[] { "-i", "b1", "-c", "uptime", "-q", "echo 7", "-e", "load", "-r", "echo 2", "-g", "two", "-b", csv.getAbsolutePath() });
		} finally {
			System.setOut(old);
		}
		assertEquals(Arrays.asList("load,two", "5,2", "7,2"), Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
	}
}
