/*
 * Checks the control-tags validator against fake devices. A read that misses a configured control
 * tag is an error naming the missing tag, a read of both tags is OK, and a device with no antennas
 * is NOT_EXECUTED and is not stopped. validator() builds a fresh instance for each check, with two
 * control tags and readAllTags and oneTagPerAntenna on.
 */
package com.welmevio.device.impl.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceStatus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControlTagsValidatorTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	static ControlTagsValidator validator() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("tags", "3034AA,3034BB");
		conf.put("readAllTags", "true");
		conf.put("oneTagPerAntenna", "true");
		ControlTagsValidator v = new ControlTagsValidator();
		v.init(conf);
		return v;
	}

	@Test
	public void missingControlTagIsAnError() throws Exception {
		// The device reads 3034AA and one unrelated EPC, so only 3034BB is reported missing.
		DeviceStatus st = validator().validate(FakeDevice.of("3034AA", "E2B0"));
		assertEquals(DeviceStatus.Status.ERROR, st.getStatus());
		assertTrue(st.getErrorMessages().toString().contains("MISSING_CONTROL_TAGS: [3034BB]"));
	}

	@Test
	public void controlTagsReadOnTheAntennaAreOk() throws Exception {
		assertEquals(DeviceStatus.Status.OK, validator().validate(FakeDevice.of("3034BB", "3034AA")).getStatus());
	}

	@Test
	public void runningDeviceWithoutAntennasIsNotStopped() throws Exception {
		final Device d = FakeDevice.of("3034AA");
		// Forwards every call to the fake device except getAntennas, which returns an empty list.
		Device noAntennas = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> "getAntennas".equals(m.getName()) ? new ArrayList<Object>() : m.invoke(d, a));
		// executed is static and shared by every fake device, so it is cleared first to hold only
		// this validation's calls.
		FakeDevice.executed.clear();
		assertEquals(DeviceStatus.Status.NOT_EXECUTED, validator().validate(noAntennas).getStatus());
		// The fake reports isStarted as true, so this checks that having no antennas does not lead
		// the validator to stop it.
		assertFalse(FakeDevice.executed.contains("stop"));
	}
}
