package com.welmevio.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The readers of the devices the device manager loads are known by address: "all/" reaches every
 * one of them, "&lt;ip&gt;/" the one reader.
 */
public class RFIDReaderParameterResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// Restores the shipped deploy folder, since the test redirects this process-wide setting
		// to a temporary copy.
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	private static Object readTime(String device) throws Exception {
		return DeviceUtil.getDeviceByID(device).getReader().getParameter(ReaderParam.INV_READ_TIME);
	}

	@Test(timeout = 30000)
	public void readTimeOfAllReadersAndOfOneByAddress() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		copy.write("conf/sim/META-INF/devices/sim2.xml", new String(java.nio.file.Files.readAllBytes(copy.base.resolve("conf/sim/META-INF/devices/sim1.xml")), "UTF-8")
				.replace("sim1", "sim2").replace("127.0.0.1", "127.0.0.3"));
		ApplicationName.setAppDeployDir(copy.base.resolve("conf").toString());
		DeviceManager.getGlobal().start();

		RFIDReaderParameterResolver resolver = new RFIDReaderParameterResolver();
		// a reader without a read time (the default) still lists its keys
		resolver.applyParameter("127.0.0.1/readtime", 500);
		Map<String, Object> keys = new HashMap<String, Object>();
		resolver.getKeys().forEachRemaining(p -> keys.put(p.getKey(), p.getCurrentValue()));
		assertEquals(500, keys.get("127.0.0.1/readtime"));
		// The null current value shows that a reader with no read time set is still listed, not
		// dropped.
		assertTrue(keys.toString(), keys.containsKey("127.0.0.3/readtime") && keys.get("127.0.0.3/readtime") == null);
		// A string value is accepted; readTime returning the Integer 300 shows it is converted.
		assertTrue(resolver.applyParameter("all/readtime", "300"));
		assertEquals(300, readTime("sim1"));
		assertEquals(300, readTime("sim2"));
		// Only sim2 changes; sim1 keeps the 300 that the "all/" write gave it.
		assertTrue(resolver.applyParameter("127.0.0.3/readtime", 700));
		assertEquals(300, readTime("sim1"));
		assertEquals(700, readTime("sim2"));
	}
}
