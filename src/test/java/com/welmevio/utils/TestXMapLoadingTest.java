/*
 * Copies the bundled aliases.xml into a temporary file and runs TestXMapLoading on it with
 * System.out and System.err sent into one buffer, restored in finally. It then checks that each of
 * the four loading ways printed its marker.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestXMapLoadingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theFourWaysParseTheFile() throws Exception {
		File f = tmp.newFile("aliases.xml");
		// REPLACE_EXISTING is needed because newFile has already created the target; without it
		// the copy throws.
		Files.copy(Paths.get("src/main/resources/META-INF/aliases.xml"), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
		try {
			TestXMapLoading.main(new String[] { f.getAbsolutePath() });
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		String s = out.toString();
		assertTrue(s, s.contains("Raw[reference value]") && s.contains("Buffered stream[") && s.contains("From file[") && s.contains("From NIO ["));
		// Five pieces means four dashed separators with more output after the last one, since
		// split drops trailing empty strings.
		assertEquals(s, 5, s.split("-----------------------------------").length);
	}
}
