package com.welmevio.utils;

import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.DefaultDeviceEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageConsoleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timesTheParsingOfAMessageFile() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		DefaultDeviceEvent e = new DefaultDeviceEvent();
		e.setType(DeviceEvent.EventType.DEVICE_START);
		e.setDeviceId("d1");
		File f = tmp.newFile("m.xml");
		Files.write(f.toPath(), MessageUtil.toByteArray(e.getMessage()));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			MessageConsole.main(new String[] { "-f", f.getAbsolutePath(), "-e", "-r", "5" });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().matches("(?s).*File Size: \\d+.*Time per round: [0-9.E]+ us.*"));
	}
}
