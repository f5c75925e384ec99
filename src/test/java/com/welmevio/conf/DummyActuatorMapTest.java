/*
 * Builds a DummyActuatorMap from an XMap shaped as entries, then entry holding a list of rule
 * maps, each with an event name and an action map naming a class. It then asks for the actions of
 * a GPI event from sim1 and expects only the action of the GPI rule.
 */
package com.welmevio.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.DefaultDeviceEvent;
import com.welmevio.device.impl.action.DeviceBasedGPOAction;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.spec.event.DeviceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

/** The event to action rules of a device's actuator configuration. */
public class DummyActuatorMapTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/**
	 * Both the rule and its action are put in HashMaps, giving mutable maps instead of the
	 * immutable ones Map.of returns.
	 */
	private static Map<String, Object> rule(String event, String actionClass) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("event", event);
		m.put("action", new HashMap<String, Object>(Map.of("class", actionClass)));
		return m;
	}

	@Test
	public void gpiEventGetsTheGpoActionOfItsRuleOnly() throws Exception {
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		entries.add(rule("GPI", DeviceBasedGPOAction.class.getName()));
		// This TAG_READ rule with a buzzer action must not be in the GPI result, so the map has to
		// match on the event type.
		entries.add(rule("TAG_READ", "com.welmevio.device.impl.action.DeviceBasedBuzzerAction"));
		DefaultConfRuntime.DummyActuatorMap conf = new DefaultConfRuntime.DummyActuatorMap();
		conf.fromXMap(new HashMap<String, Object>(Map.of("entries", new HashMap<String, Object>(Map.of("entry", entries)))));

		DefaultDeviceEvent gpi = new DefaultDeviceEvent("sim1");
		gpi.setType(DeviceEvent.EventType.GPI);
		List<ActuatorAction> actions = conf.getActionsForEvent(gpi);
		// Exactly one action: the TAG_READ rule adds nothing for a GPI event.
		assertEquals(1, actions.size());
		assertTrue(actions.get(0) instanceof DeviceBasedGPOAction);
	}
}
