/*
 * Writes one device file holding two definitions with the same id door@1 under
 * shop/META-INF/devices of a temporary deploy directory, then runs AliasesFilesDeviceInitializer
 * with that directory as the deploy dir. It checks that door@1 is registered with the first
 * definition's IP and with a serial that starts with the product code.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceParam;
import com.welmevio.spec.device.DeviceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Boot loading of the device files of the deploy directory. */
public class AliasesFilesDeviceInitializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each definition is an element named by its alias, declaring ImpinjDevice with a SIM spec of
	 * code 101001, a simulated reader, a VoidMCU and a SynchReadMode.
	 */
	private static String device(String alias, String id, String ip) {
		return "<" + alias + "><class>com.welmevio.device.impl.ImpinjDevice</class><id>" + id + "</id><ip>" + ip + "</ip>"
				+ "<spec><class>DEVICE_SPEC</class><family>SIM</family><numericalCode>101001</numericalCode></spec>"
				+ "<reader><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class></reader>"
				+ "<mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu>"
				+ "<readModes><readMode><class>com.welmevio.device.impl.SynchReadMode</class></readMode></readModes></" + alias + ">";
	}

	@Test(timeout = 20000)
	public void devicesOfTheDeployDirectoryAreRegisteredOnceWithTheirSerial() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		// The global manager is obtained while the shipped deploy folder is still set, before the
		// switch to the temporary one.
		DeviceManager.getGlobal();
		File devices = new File(tmp.getRoot(), "shop/META-INF/devices");
		devices.mkdirs();
		// the same id twice: the first definition stays
		Files.writeString(new File(devices, "a.xml").toPath(),
				"<aliases>" + device("d1", "door@1", "127.0.0.2") + device("d2", "door@1", "127.0.0.3") + "</aliases>");
		// The temporary deploy dir is set only for the initializer's run and restored in finally,
		// whether or not init throws.
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());
		try {
			new AliasesFilesDeviceInitializer().init(new HashMap<String, Object>());
		} finally {
			ApplicationName.setAppDeployDir("deploy/conf");
		}
		Device d = DeviceManager.getGlobal().getManagement().getDeviceForID("door@1");
		assertNotNull(d);
		assertEquals("127.0.0.2", d.getIP());
		// loaded complete: the serial is the product code and the reader's MAC
		assertTrue(String.valueOf(d.getParameter(DeviceParam.DEVICE_INSTANCE_SERIAL)).startsWith("0101001::"));
	}
}
