/*
 * Drives the sensor trigger end to end through a temporary deploy folder whose aliases file
 * declares a fake host sensor with id s1. The trigger is configured from a string map, initialised
 * and started. The test then feeds it measures by calling the listener that the fake handler
 * captured at registration, and startReading reports whether the run flag is set. The handler must
 * have registered before the first onMeasure call, or the static listener is still null.
 */
package com.welmevio.device.impl.trigger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorHandler;
import com.welmevio.util.MinMaxNumber;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ADRD_SensorTriggerTest {

	/** A sensor of the host that measures, once started, what the test sets. */
	public static class FakeSensorHandler implements SensorHandler {
		/**
		 * The test never constructs the handler itself, because the aliases file names its class,
		 * so this static field is its only way to reach the trigger's listener.
		 */
		static SensorHandlerListener listener;

		public String getId() {
			return "s1";
		}

		public void registerListener(SensorHandlerListener l, MinMaxNumber validRange) {
			listener = l;
		}

		public boolean startOnBoot() {
			return false;
		}

		public void init() {
		}

		public void start() {
		}

		public void stop() {
		}

		public Sensor getSensor() {
			return null;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The host's sensor s1 measuring 50 in [10,100] sets the run flag; 5 clears it once the off time has passed. */
	@Test
	public void measureInRangeSetsTheRunFlag() throws Exception {
		File meta = tmp.newFolder("META-INF");
		// The alias file maps OS_MANAGEMENT to the Linux OS management with one io entry: the fake
		// handler, of handler type Sensor, with id s1, which matches the sensorId in the trigger
		// conf.
		Files.write(new File(meta, "aliases.xml").toPath(), ("<aliases><OS_MANAGEMENT><class>com.welmevio.os.linux.LinuxOSManagement</class>"
				+ "<ios><io><class>" + FakeSensorHandler.class.getName() + "</class><handlerType>" + Sensor.class.getName()
				+ "</handlerType><id>s1</id></io></ios></OS_MANAGEMENT></aliases>").getBytes(StandardCharsets.UTF_8));
		// Points alias lookup at the temporary folder, so the file just written is the one that is
		// read.
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());

		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("enabled", "true");
		conf.put("sensorId", "s1");
		conf.put("minValidMeasure", "10");
		conf.put("maxValidMeasure", "100");
		// A zero off time lets one out-of-range measure clear the flag straight away, which the
		// last assertion needs.
		conf.put("hysteresisOffTime", "0");
		ADRD_SensorTrigger t = new ADRD_SensorTrigger();
		t.init(conf);
		t.start();
		// 5 is below minValidMeasure 10, so the flag stays clear.
		FakeSensorHandler.listener.onMeasure("s1", 5);
		assertFalse(t.startReading(null));
		// the first stretch of valid measures is timed from its first measure
		FakeSensorHandler.listener.onMeasure("s1", 50);
		// The sleeps give the valid stretch a few milliseconds of length before the second 50 is
		// measured.
		Thread.sleep(5);
		FakeSensorHandler.listener.onMeasure("s1", 50);
		assertTrue(t.startReading(null));
		Thread.sleep(5);
		FakeSensorHandler.listener.onMeasure("s1", 5);
		assertFalse(t.startReading(null));
	}
}
