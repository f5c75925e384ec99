/*
 * Starts the global device manager on a temporary deploy directory. Its connectors.xml is the
 * agent's own, with the initializer replaced by a template resolver and an aliases-file discoverer
 * that routes by address type, with the Impinj TCP discoverer as its ipv4 slave. The test checks
 * that the static device in the devices folder is registered on start. It also checks that an IPv4
 * address yields an Impinj network device carrying the spec's code.
 */
package com.welmevio.impl.device.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.NetworkDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's discovery as connectors.xml sets it up: the static devices of the deploy directory
 * are announced to the device management on start, and each address goes to the slave of its
 * type (ipv4: the Impinj resolver, which builds the network device from the spec).
 */
public class AliasesFilesDeviceDiscovererTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ApplicationName.setAppDeployDir("deploy/conf");
		ApplicationNameStatic.setAppDeployDir(null);
	}

	@Test(timeout = 20000)
	public void staticDevicesAreAnnouncedAndAddressesRoutedByType() throws Exception {
		File deploy = tmp.getRoot();
		File devices = new File(deploy, "shop/META-INF/devices");
		devices.mkdirs();
		new File(deploy, "META-INF").mkdirs();
		// The agent's own connectors.xml is the base, so the rest of its configuration stays as
		// deployed.
		String connectors = new String(Files.readAllBytes(new File("deploy/conf/META-INF/connectors.xml").toPath()), "UTF-8");
		// Without DOTALL the pattern only matches an initializer element written on one line, and
		// the greedy .* runs to the last closing tag on that line.
		connectors = connectors.replaceFirst("<initializer>.*</initializer>",
				"<resolver><class>" + TemplateBasedDeviceResolver.class.getName() + "</class></resolver>"
				+ "<discoverer><class>" + AliasesFilesDeviceDiscoverer.class.getName() + "</class><useAddressType>true</useAddressType>"
				+ "<ipv4><class>" + ImpinjTCPDeviceDiscoverer.class.getName() + "</class></ipv4></discoverer>");
		Files.writeString(new File(deploy, "META-INF/connectors.xml").toPath(), connectors);
		Files.writeString(new File(devices, "door.xml").toPath(), "<aliases><d1><class>com.welmevio.device.impl.ImpinjDevice</class>"
				+ "<id>door@1</id><ip>127.0.0.2</ip><forceSpec>true</forceSpec>"
				+ "<spec><class>DEVICE_SPEC</class><family>SIM</family><numericalCode>101001</numericalCode></spec>"
				+ "<firmware><class>com.welmevio.spec.model.FirmwareInfo</class><version>2</version><revision>2</revision></firmware>"
				+ "<reader><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class></reader>"
				+ "<mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu>"
				+ "<readModes><readMode><class>com.welmevio.device.impl.SynchReadMode</class></readMode></readModes></d1></aliases>");
		// Both holders are switched after all files are written and before start, which reads
		// them.
		ApplicationName.setAppDeployDir(deploy.getAbsolutePath());
		ApplicationNameStatic.setAppDeployDir(deploy.getAbsolutePath());

		DeviceManager dm = DeviceManager.getGlobal();
		dm.start();
		assertNotNull(dm.getManagement().getDeviceForID("door@1"));

		DeviceDiscoverer dd = dm.getDeviceDiscoverer();
		DefaultDeviceSpec spec = new DefaultDeviceSpec();
		spec.init(Collections.singletonMap("def", "{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"150\",\"code\":\"0091202\"}"));
		// The address is IPv4, so it goes to the ipv4 slave; the firmware code comes from the
		// spec's code field, 0091202.
		NetworkDevice nd = dd.getNetworkDevice("127.0.0.5", true, spec);
		assertEquals(ImpinjNetworkDevice.class, nd.getClass());
		assertEquals("127.0.0.5", nd.getNetwork().getAddress().getHostAddress());
		assertEquals("0091202", nd.getFirmwareInfo().getWelmevioCode());
		// a serial port has no slave here
		assertNull(dd.getNetworkDevice("/dev/ttyUSB0", true, spec));
	}
}
