package com.welmevio.device.impl.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.validator.FakeDevice;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.spec.op.GPOOp;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceBasedGPOActionTest {

	@BeforeClass
	public static void aliases() {
		// Made absolute once for the whole class, from the working directory.
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	/** An event without a device runs the action on the only device: a GPO blink of its settings. */
	@Test
	public void actionBlinksTheConfiguredLineOnTheDevice() throws Exception {
		FakeDevice.only();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("line", "2");
		conf.put("ton", "200");
		conf.put("toff", "200");
		conf.put("total", "1000");
		DeviceBasedGPOAction a = new DeviceBasedGPOAction();
		a.init(conf);
		ActuatorEvent ev = (ActuatorEvent) Proxy.newProxyInstance(ActuatorEvent.class.getClassLoader(),
				new Class[] { ActuatorEvent.class }, (p, m, args) -> null);
		// The list is cleared just before the call, so a size of 1 counts only this action's ops.
		FakeDevice.executed.clear();
		a.executeQueued(ev);
		assertEquals(1, FakeDevice.executed.size());
		GPOOp op = (GPOOp) FakeDevice.executed.get(0);
		assertEquals(2, op.getLine());
		assertEquals(200, op.getTon());
		assertEquals(1000, op.getTotal());
		// getHigh is true here: the op drives the line high.
		assertTrue(op.getHigh());
	}
}
