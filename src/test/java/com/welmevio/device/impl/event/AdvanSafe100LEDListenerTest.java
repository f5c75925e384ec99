package com.welmevio.device.impl.event;

import static org.junit.Assert.assertEquals;

import com.welmevio.device.impl.DefaultDeviceEvent;
import com.welmevio.os.io.RecordingGPIO;
import com.welmevio.spec.event.DeviceEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvanSafe100LEDListenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A DEVICE_ERROR flashes the error lines 1-4 errorFlashes times, then leaves them at the invert level. */
	@Test
	public void errorFlashesTheErrorLines() throws Exception {
		File meta = tmp.newFolder("META-INF");
		// RecordingGPIO keeps its writes and times in static lists, so they are cleared before
		// this test uses them.
		RecordingGPIO.writes.clear();
		RecordingGPIO.times.clear();
		// The GPIO_MANAGEMENT alias names RecordingGPIO with simulateEvents on. Pointing the
		// deploy directory at this folder makes that alias the one in force when the listener is
		// built.
		Files.write(new File(meta, "aliases.xml").toPath(), ("<aliases><GPIO_MANAGEMENT><class>" + RecordingGPIO.class.getName()
				+ "</class><simulateEvents>true</simulateEvents></GPIO_MANAGEMENT></aliases>").getBytes(StandardCharsets.UTF_8));
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());

		Map<String, Object> sendable = new LinkedHashMap<String, Object>();
		sendable.put("eventTypeClass", DeviceEvent.EventType.class.getName());
		sendable.put("eventType", "DEVICE_ERROR");
		Map<String, Object> conf = new HashMap<String, Object>();
		// DEVICE_ERROR is the only sendable event listed.
		conf.put("sendableEvents", Collections.singletonMap("sendableEvent", sendable));
		// Two flashes of 20 ms on and 20 ms off keep the whole sequence short.
		conf.put("errorFlashes", "2");
		conf.put("errorOnTime", "20");
		conf.put("errorOffTime", "20");
		AdvanSafe100LEDListener l = new AdvanSafe100LEDListener();
		l.init(conf);
		try {
			DefaultDeviceEvent e = new DefaultDeviceEvent();
			e.setType(DeviceEvent.EventType.DEVICE_ERROR);
			e.setDeviceId("d1");
			l.notify(e);
			List<String> expected = new ArrayList<String>();
			// i = 0 and i = 1 add the two flashes and i = 2 adds the final reset, giving 2 × 2 × 4
			// + 4 = 20 expected writes.
			for (int i = 0; i < 3; i++) {
				// two flashes on (!invert = false), off (invert = true), then the final reset to off
				for (boolean level : i < 2 ? new boolean[] { false, true } : new boolean[] { true }) {
					for (int line = 1; line <= 4; line++) {
						expected.add(line + "=" + level);
					}
				}
			}
			// Waits up to 5 s for at least 20 writes, then 100 ms more so that any extra write
			// shows up in the comparison.
			long end = System.currentTimeMillis() + 5000;
			while (RecordingGPIO.writes.size() < expected.size() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			Thread.sleep(100);
			assertEquals(expected, new ArrayList<String>(RecordingGPIO.writes));
		} finally {
			// Shutdown runs in finally so the listener is stopped even when the assertion fails.
			l.shutdown();
		}
	}
}
