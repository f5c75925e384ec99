package com.welmevio.device.impl.event;

import static org.junit.Assert.assertEquals;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.spec.event.GPIEvent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChangeModeListenerTest {

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** The button's release after a press of the given length, on GPI line 1 of device "dev". */
	private static GPIEvent release(int line, int pulseMs) {
		return (GPIEvent) Proxy.newProxyInstance(GPIEvent.class.getClassLoader(), new Class[] { GPIEvent.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getDeviceId":
				return "dev";
			case "getLine":
				return line;
			case "isHighToLow":
				return true;
			case "isLowToHigh":
				return false;
			case "getPulseDuration":
				return pulseMs;
			default:
				return null;
			}
		});
	}

	/** A short press on the button's line stops the running device; other lines and long presses do not. */
	@Test
	public void shortPressStopsTheRunningDevice() throws Exception {
		FakeDevice.only();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("gpiLine", "1");
		ChangeModeListener l = new ChangeModeListener();
		l.init(conf);
		FakeDevice.executed.clear();
		l.notify(release(2, 300));
		l.notify(release(1, 1500));
		l.notify(release(1, 300));
		assertEquals(Arrays.asList("stop"), FakeDevice.executed);
	}
}
