/*
 * Builds the agent status with LED diagnostics from a config map, using a temporary aliases file
 * that maps the ADRD_M_180_GPIO alias to a recording GPIO class. After the system state switches
 * to HW_RFID_ERROR, the test polls until five GPIO writes are recorded and copies them with their
 * times. It then sets SHUTTING_DOWN and checks the on/off pattern of LED 1 and the time the five
 * writes span.
 */
package com.welmevio.impl.advannet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.os.io.RecordingGPIO;
import com.welmevio.spec.advannet.AdvanNetInstance.SystemState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatusLedDiagnosticsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The agent's status going to HW_RFID_ERROR blinks status LED 1 at 100 ms on, 100 ms off. */
	@Test
	public void rfidErrorBlinksLed1At100On100Off() throws Exception {
		File meta = tmp.newFolder("META-INF");
		// The recording lists are static and shared, so they are cleared before this run.
		RecordingGPIO.writes.clear();
		RecordingGPIO.times.clear();
		Files.write(new File(meta, "aliases.xml").toPath(), ("<aliases><ADRD_M_180_GPIO><class>" + RecordingGPIO.class.getName()
				+ "</class><simulateEvents>true</simulateEvents></ADRD_M_180_GPIO></aliases>").getBytes(StandardCharsets.UTF_8));
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());

		Map<String, Object> diagnostics = new HashMap<String, Object>();
		diagnostics.put("class", StatusLedDiagnostics.class.getName());
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", DefaultAdvanNetInstance.class.getName());
		conf.put("diagnostics", diagnostics);
		DefaultAdvanNetInstance status = (DefaultAdvanNetInstance) ClassFactoryManager.getGlobal().getInstance(conf);
		Thread.sleep(50);
		status.updateSystemState(SystemState.HW_RFID_ERROR);
		long end = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for five writes; if fewer arrive, subList below throws
		// IndexOutOfBoundsException.
		while (RecordingGPIO.writes.size() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Copies are taken before the state change, since blinking may keep appending to the live
		// lists.
		List<String> writes = new ArrayList<String>(RecordingGPIO.writes.subList(0, 5));
		List<Long> times = new ArrayList<Long>(RecordingGPIO.times.subList(0, 5));
		status.updateSystemState(SystemState.SHUTTING_DOWN);
		assertEquals(Arrays.asList("1=true", "1=false", "1=true", "1=false", "1=true"), writes);
		// Five writes span four half periods, about 400 ms at 100 ms each. The lower bound of 390
		// allows for timer slack, and staying under 2000 rejects a much slower blink.
		long period = times.get(4) - times.get(0);
		assertTrue("4 half periods took " + period + " ms", period >= 390 && period < 2000);
	}
}
