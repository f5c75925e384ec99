/*
 * Writes a single TAG_READ event, as the agent's data stream carries it, to a file and runs
 * MessageConsole over it, checking that it reports the file size and a time per round.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageConsoleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timesTheParsingOfAMessageThatCarriesATag() throws Exception {
		// A relative path, so it resolves only when the working directory is the project root.
		ApplicationName.setAppDeployDir("deploy/conf");
		// a tag read as the agent's data stream carries it
		File f = tmp.newFile("m.xml");
		Files.write(f.toPath(), ("<event><class>TAG_READ</class><ts>1</ts><deviceId>sim1</deviceId><tag><class>TAG_DATA</class><epc>DDDDDDDDDDDDDDDDDDDDDD4B</epc>"
				+ "<ts>1</ts><rssi>-70</rssi><antenna>1</antenna><mux1>5</mux1><mux2>0</mux2><readCount>1</readCount></tag></event>").getBytes(StandardCharsets.UTF_8));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			MessageConsole.main(new String[] { "-f", f.getAbsolutePath(), "-e", "-r", "5" });
		} finally {
			System.setOut(old);
		}
		// The time accepts digits, dots and E, so a value printed in scientific notation such as
		// 1.5E-4 still matches.
		assertTrue(out.toString(), out.toString().matches("(?s).*File Size: \\d+.*Time per round: [0-9.E]+ us.*"));
	}
}
