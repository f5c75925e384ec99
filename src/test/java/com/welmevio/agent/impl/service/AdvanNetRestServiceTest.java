package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.device.impl.AliasesFilesDeviceInitializer;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's REST API on a free port, with the shipped simulated device, driven by AdvanNetLib. */
public class AdvanNetRestServiceTest {

	private static AdvanNetRestService rest;
	private static DefaultAdvanNetServerInstance server;

	@BeforeClass
	public static void startService() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("com.welmevio.advannetlib.RestPort", String.valueOf(port));
		ApplicationName.setAppBaseDir("deploy");
		ApplicationName.setAppDeployDir("deploy/conf");
		DeviceManager.getGlobal();
		new AliasesFilesDeviceInitializer().init(new HashMap<String, Object>());
		rest = new AdvanNetRestService();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("port", String.valueOf(port));
		rest.init(conf);
		rest.start();
		server = new DefaultAdvanNetServerInstance(InetAddress.getLoopbackAddress());
		server.init(new HashMap<String, Object>());
	}

	@AfterClass
	public static void stopService() {
		rest.stop();
	}

	@Test(timeout = 20000)
	public void theLibrarySeesTheDeviceAndStartsAndStopsIt() throws Exception {
		Iterator<Device> it = server.getDevices();
		assertTrue("no device listed", it.hasNext());
		Device d = it.next();
		assertEquals("sim1", d.getID());
		com.welmevio.spec.device.Device agentDevice = DeviceManager.getGlobal().getManagement().getDeviceForID("sim1");
		d.start();
		assertTrue(agentDevice.isStarted());
		d.stop();
		assertFalse(agentDevice.isStarted());
	}

	@Test(timeout = 20000)
	public void aReaderParameterIsSetFromTheBodyTextAndReadBack() throws Exception {
		AdvanNetLibUtil.putResource(server, "/devices/sim1/reader/parameter/RF_READ_POWER", "27.5");
		assertEquals(new BigDecimal("27.5"), DeviceManager.getGlobal().getManagement().getDeviceForID("sim1").getParameter(ReaderParam.RF_READ_POWER));
		assertEquals("27.5", AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/reader/parameter/RF_READ_POWER").get("result"));
	}

	@Test(timeout = 20000)
	public void anUnknownDeviceIsAnErrorStatus() throws Exception {
		try {
			AdvanNetLibUtil.getResourceAsMap(server, "/devices/nope/start");
			fail("an unknown device was started");
		} catch (AdvanNetMessageException e) {
			assertTrue(String.valueOf(e.getXMap()), String.valueOf(e.getXMap()).contains("Unknown device: nope"));
		}
	}
}
