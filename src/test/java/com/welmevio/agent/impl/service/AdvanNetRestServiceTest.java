/*
 * Sets up once per class. user.home points at a temporary folder, and a free port is found by
 * binding port 0. The shipped deploy folders are set, devices are loaded from the alias files, and
 * the REST service is started on that port; a library client then talks to it over loopback. All
 * tests share the one service and the one device sim1, so state a test changes (parameters,
 * started flag, system config) stays for the next. stopService stops the REST service after the
 * last test.
 */
package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.impl.device.DefaultDevicePersistence;
import com.welmevio.advannetlib.impl.device.GPOFeature;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.conf.DefaultSystemConfig;
import com.welmevio.device.impl.AliasesFilesDeviceInitializer;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.SystemConfig;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.reader.ReaderParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent's REST API on a free port, with the shipped simulated device, driven by AdvanNetLib. */
public class AdvanNetRestServiceTest {

	/**
	 * Shared by every test and created in startService.
	 */
	private static AdvanNetRestService rest;
	private static DefaultAdvanNetServerInstance server;

	/** The agent's home: its stored system configuration goes under .advannet/conf. */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		// Redirected so the stored system configuration lands under the temporary folder.
		System.setProperty("user.home", home.getRoot().getPath());
		int port;
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so the
		// service can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The same port is also handed to the service through its conf below; the property is set
		// before the library client is created.
		System.setProperty("com.welmevio.advannetlib.RestPort", String.valueOf(port));
		ApplicationName.setAppBaseDir("deploy");
		ApplicationName.setAppDeployDir("deploy/conf");
		// The result is unused; the call only obtains the global manager before the alias-file
		// initializer runs.
		DeviceManager.getGlobal();
		new AliasesFilesDeviceInitializer().init(new HashMap<String, Object>());
		rest = new AdvanNetRestService();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("port", String.valueOf(port));
		rest.init(conf);
		rest.start();
		// The client reaches the service over loopback and is initialised with an empty
		// configuration.
		server = new DefaultAdvanNetServerInstance(InetAddress.getLoopbackAddress());
		server.init(new HashMap<String, Object>());
	}

	@AfterClass
	public static void stopService() {
		rest.stop();
	}

	@Test(timeout = 20000)
	public void theLibrarySeesTheDeviceAndStartsAndStopsIt() throws Exception {
		// The device list comes from the agent over REST, and sim1 is expected first.
		Iterator<Device> it = server.getDevices();
		assertTrue("no device listed", it.hasNext());
		Device d = it.next();
		assertEquals("sim1", d.getID());
		com.welmevio.spec.device.Device agentDevice = DeviceManager.getGlobal().getManagement().getDeviceForID("sim1");
		// start and stop on the library's device go over REST and are checked against the agent's
		// own device object.
		d.start();
		assertTrue(agentDevice.isStarted());
		d.stop();
		assertFalse(agentDevice.isStarted());
	}

	@Test(timeout = 20000)
	public void aReaderParameterIsSetFromTheBodyTextAndReadBack() throws Exception {
		// The body "27.5" is text. The agent stores it as a BigDecimal, and a GET returns it as
		// the string "27.5" under "result".
		AdvanNetLibUtil.putResource(server, "/devices/sim1/reader/parameter/RF_READ_POWER", "27.5");
		assertEquals(new BigDecimal("27.5"), DeviceManager.getGlobal().getManagement().getDeviceForID("sim1").getParameter(ReaderParam.RF_READ_POWER));
		assertEquals("27.5", AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/reader/parameter/RF_READ_POWER").get("result"));
	}

	@Test(timeout = 20000)
	public void anUnknownDeviceIsAnErrorStatus() throws Exception {
		try {
			// An unknown id comes back as an error status, which the library raises as
			// AdvanNetMessageException carrying the reply map.
			AdvanNetLibUtil.getResourceAsMap(server, "/devices/nope/start");
			fail("an unknown device was started");
		} catch (AdvanNetMessageException e) {
			assertTrue(String.valueOf(e.getXMap()), String.valueOf(e.getXMap()).contains("Unknown device: nope"));
		}
	}

	@Test(timeout = 20000)
	public void theSystemConfigIsSavedExportedResetAndImportedBack() throws Exception {
		SystemConfig running = AdvanNetManager.getGlobal().getConfRuntime().getRuntimeSystemConfig();
		// run from classes the agent has no version of its own; a packaged agent stamps it
		((DefaultSystemConfig) running).setConfigVersion(running.getRuntimeConfig().getVersion());
		DefaultDevicePersistence persistence = new DefaultDevicePersistence();
		File stored = new File(home.getRoot(), ".advannet/conf/systemConf.xml");

		// Order matters. persist writes systemConf.xml, and export captures the configuration as a
		// stream before reset deletes the file. import later restores from that stream.
		persistence.persistSystemConf(server, null);
		assertTrue(stored.exists());
		InputStream exported = persistence.exportSystemConf(server, null);
		persistence.resetSystemConf(server, null);
		assertFalse(stored.exists());

		// A raw Map, as the library returns it. debug is set to "true" and written back, and
		// importing the earlier export must bring it back to "false".
		Map controller = AdvanNetLibUtil.getResourceAsMap(server, "/system/controller");
		controller.put("debug", "true");
		AdvanNetLibUtil.putResourceAsMap(server, "/system/controller", controller);
		assertEquals("true", AdvanNetLibUtil.getResourceAsMap(server, "/system/controller").get("debug"));
		persistence.importSystemConf(server, exported, null);
		assertEquals("false", AdvanNetLibUtil.getResourceAsMap(server, "/system/controller").get("debug"));
	}

	@Test(timeout = 20000)
	public void aParameterTheDeviceListDoesNotCarryIsReadFromTheAgent() throws Exception {
		Device d = server.getDevices().next();
		// RF_PORT_NUMBER is not carried in the device list the client got, so getParameter fetches
		// it from the agent; the simulated device reports 8.
		assertEquals(8, d.getParameter(ReaderParam.RF_PORT_NUMBER));
	}

	@Test(timeout = 20000)
	public void theGPOFeatureRunsItsOperationOnTheDevice() throws Exception {
		GPOFeature gpo = new GPOFeature(server.getDevices().next());
		gpo.fromXMap(new HashMap<String, Object>(Map.of("number", "2", "type", "GPO")));
		// System.out is swapped for a buffer to capture what the MCU prints, and restored in
		// finally even if execute throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			gpo.execute(new GPOOp(7, true, 100, 200, 1000));
		} finally {
			System.setOut(out);
		}
		// the MCU logs the operation it runs
		assertTrue(log.toString(), log.toString().contains("line=2, high=true, ton=100, toff=200, total=1000"));
	}

	@Test(timeout = 20000)
	public void theRFTestModesTakeOnlyAFrequencyOfTheTable() throws Exception {
		// The table comes back as a list of strings. Only its entries are taken by dev/freq, so
		// 866300 passes and 900000 fails with the value in the error.
		Map table = AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/reader/parameters/RF_FREQ_TABLE");
		assertEquals(List.of("865700", "866300", "866900", "867500"), table.get("result"));
		AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/dev/freq/866300");
		AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/dev/cw/on");
		try {
			AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/dev/freq/900000");
			fail("a frequency out of the table was taken");
		} catch (AdvanNetMessageException e) {
			assertTrue(String.valueOf(e.getXMap()), String.valueOf(e.getXMap()).contains("900000"));
		}
	}

	@Test(timeout = 20000)
	public void anOperationOfTheDeviceRunsOnlyWhenItsDefinitionNamesIt() throws Exception {
		// The device definition names setGPO, so it runs and answers "OK". shutdown is not named,
		// so the agent answers "Unknown resource" instead of running it.
		assertEquals("OK", AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/setGPO/3/true").get("result"));
		try {
			AdvanNetLibUtil.getResourceAsMap(server, "/devices/sim1/shutdown/true");
			fail("an operation the definition does not name was run");
		} catch (AdvanNetMessageException e) {
			assertTrue(String.valueOf(e.getXMap()), String.valueOf(e.getXMap()).contains("Unknown resource"));
		}
	}
}
