/*
 * Boots the agent on a DeployCopy, connects the client library's server instance to it over
 * loopback and takes the active read mode of its first device. It checks the default and type of
 * onTime as the agent defines them, and that a wrong value or an unknown name is rejected. A set
 * followed by synch must change sim1's read mode on the agent, which is read directly through
 * DeviceUtil because both run in this JVM.
 */
package com.welmevio.advannetlib.impl.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.impl.device.DefaultDevice;
import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.util.DeviceUtil;

import java.net.InetAddress;

import net.ihg.util.ClassFactoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's read mode takes its parameters and their defaults from the agent's definition of
 * the mode, and a changed value reaches the device's mode on the agent.
 */
public class RFIDModeSupportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void readModeParamsComeFromTheAgentsDefinitionAndSynchBack() throws Exception {
		Start start = new DeployCopy(tmp.getRoot().toPath()).start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			DefaultAdvanNetServerInstance instance = (DefaultAdvanNetServerInstance) ClassFactoryManager.getGlobal().getInstance("ADVANNET_INSTANCE");
			instance.setAddress(InetAddress.getLoopbackAddress());
			instance.init();
			// The first device is taken as sim1, the one whose agent-side mode is checked at the
			// end.
			DefaultDevice sim1 = (DefaultDevice) instance.getDevices().next();
			RFIDModeSupport mode = (RFIDModeSupport) sim1.getSystemMode().getActiveDeviceMode().getActiveReadMode();

			assertEquals("600", mode.getParam("onTime"));
			assertEquals(Integer.class, mode.getParamClass("onTime"));
			// "soon" is not an integer, so it fails the Integer class of onTime.
			assertFalse(mode.verifyOption("onTime", "soon"));
			assertFalse(mode.verifyOption("noSuchParam", "1"));

			mode.setParam("onTime", "700");
			// setParam changes the client-side mode, and synch carries it to the agent, where the
			// value comes back as the integer 700 rather than the string.
			sim1.synch(mode);
			assertEquals(700, DeviceUtil.getDeviceByID("sim1").getReadMode().toXMap().get("onTime"));
		} finally {
			start.stop();
		}
	}
}
