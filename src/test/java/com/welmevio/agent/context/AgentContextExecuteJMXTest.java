/*
 * Starts the agent on a daemon thread with JMX enabled and the shipped deploy folders, and polls
 * until it reports started. It then checks, over the platform MBean server, that four MXBeans are
 * registered. It also checks that a reader parameter written through the ReaderParams proxy reads
 * back. The finally block stops the agent whatever the asserts do.
 */
package com.welmevio.agent.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.advannet.impl.mxbean.ParamsMXBean;
import com.welmevio.agent.Start;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Boots the agent with JMX on: the four MXBeans are registered and reader parameters change through them.
 */
public class AgentContextExecuteJMXTest {

	@Test(timeout = 60000)
	public void mxBeansChangeTheParametersOfADevice() throws Exception {
		// Set before the start thread runs, so the boot can see them.
		System.setProperty("com.welmevio.core.EnableJMX", "true");
		System.setProperty("KEONNBASE", "deploy");
		System.setProperty("KEONNDEPLOY", "deploy/conf");
		Start start = new Start();
		Thread t = new Thread(start::start);
		// A daemon thread cannot keep the JVM alive if the start hangs past the test's timeout.
		t.setDaemon(true);
		t.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			for (String type : new String[] { "Metrics", "DeviceParams", "ReaderParams", "MCUParams" }) {
				assertTrue(type, mbs.isRegistered(new ObjectName("advannet:type=" + type)));
			}
			// The proxy turns calls into operations on the registered ReaderParams bean. "sim1"
			// names the device, and values travel as strings, so the read back compares with
			// "600".
			ParamsMXBean reader = JMX.newMXBeanProxy(mbs, new ObjectName("advannet:type=ReaderParams"), ParamsMXBean.class);
			assertTrue(reader.changeParam("sim1", "INV_READ_TIME", "600"));
			assertEquals("600", reader.retrieveParam("sim1", "INV_READ_TIME"));
		} finally {
			start.stop();
		}
	}
}
