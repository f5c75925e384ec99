/*
 * Boots the agent through an AdvanNetRuntime on a fresh copy of deploy/ and has the overridden run
 * look up device sim1 inside the started agent. It then checks the returned value and the order in
 * which the hook recorded its calls. The hook class is named by a system property set before
 * start, and every hook method appends to the shared calls list that the assertions read.
 */
package com.welmevio.advannet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.spec.advannet.AdvanNetHook;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.util.DeviceUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The embedded runtime boots the agent on a deploy copy, runs its task inside it and stops it; a
 * hook named by com.welmevio.advannet.hook is called at each boot step.
 */
public class AdvanNetRuntimeTest {

	/**
	 * Static so that the hook, which the runtime creates from its class name alone, and the test
	 * see the same list.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	public static class Hook implements AdvanNetHook {
		public void onPreLoadConfig() {
			calls.add("preLoadConfig");
		}

		public void onPreStart() {
			calls.add("preStart");
		}

		public void onStop() {
			calls.add("stop");
		}

		public void onMessage(StateMessage msg) {
			calls.add("message");
		}

		public void notify(EventBase event) {
			calls.add("event");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void runsTheTaskInTheStartedAgentAndCallsTheHook() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		// Set before start, since the runtime reads the hook's name while it boots.
		System.setProperty("com.welmevio.advannet.hook", Hook.class.getName());
		Object devices = new AdvanNetRuntime(copy.base.toFile()) {
			protected Object run(Object param) {
				// With start("task") and device sim1 this gives "task:sim1", the value asserted
				// below.
				return param + ":" + DeviceUtil.getDeviceByID("sim1").getID();
			}
		}.start("task");
		assertEquals("task:sim1", devices);
		assertEquals("preLoadConfig", calls.get(0));
		// preStart must come after index 0, which preLoadConfig holds, and stop must come after
		// preStart; the whole list is the failure message.
		assertTrue(calls.toString(), calls.indexOf("preStart") > 0 && calls.indexOf("stop") > calls.indexOf("preStart"));
		assertTrue(calls.toString(), calls.contains("message") && calls.contains("event"));
	}
}
