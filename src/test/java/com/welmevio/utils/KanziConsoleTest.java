/*
 * Writes a file of repetitive XML tag lines of just over 40 KiB, runs KanziConsole on it, and
 * checks the sizes it reports for each codec.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KanziConsoleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compressesAFileOfTwoBlocksWithEachCodec() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Lines differ only in the last EPC digit, cycling 0 to 9; the loop stops at the first
		// line that takes the text to 40960 characters or more.
		for (int i = 0; sb.length() < 40 * 1024; i++)
			sb.append("<tag epc=\"30361234123400000000").append(i % 10).append("\" ant=\"1\"/>\n");
		File f = tmp.newFile("reads.xml");
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		// Waits for the LZ4 timing line, which this test takes to be the console's last output.
		String out = ConsoleRunner.run("", "LZ4 Kanzi Time per round", 25000, () -> KanziConsole.main(new String[] { f.getAbsolutePath() }));
		// the zero length transform only shortens zero runs; the two LZ codecs shrink repeated text
		assertTrue(out, out.contains("LZT Size :"));
		for (String codec : new String[] { "Snappy", "LZ4" }) {
			Matcher m = Pattern.compile(codec + " Size :(\\d+)").matcher(out);
			assertTrue(out, m.find());
			int size = Integer.parseInt(m.group(1));
			// The text is ASCII, so its character count is its byte count; each LZ codec must
			// bring it below a quarter of that.
			assertTrue(codec + " " + size, size > 0 && size < sb.length() / 4);
		}
		assertTrue(out, out.contains("LZ4 Kanzi Time per round: "));
	}
}
