/*
 * Builds a temporary deploy directory with one static device file and one device template, then
 * runs the resolver on both. Static lookup matches a fake network device by its reader address.
 * Dynamic lookup builds a new device, holding the given spec, from the template that fits that
 * spec.
 */
package com.welmevio.impl.device.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.util.FakeNetworkDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device files of the deploy directory (static devices, found by their reader address) and
 * the device templates, chosen by family code and version.
 */
public class TemplateBasedDeviceResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps one alias element. With staticFirmware it adds a firmware block and forceSpec, which
	 * the static device has and the template lacks.
	 */
	private static String device(String alias, String id, String ip, boolean staticFirmware) {
		return "<" + alias + "><class>com.welmevio.device.impl.ImpinjDevice</class><id>" + id + "</id><ip>" + ip + "</ip>"
				+ "<spec><class>DEVICE_SPEC</class><family>SIM</family><numericalCode>101001</numericalCode></spec>"
				+ (staticFirmware ? "<firmware><class>com.welmevio.spec.model.FirmwareInfo</class><version>2</version><revision>2</revision></firmware><forceSpec>true</forceSpec>" : "")
				+ "<reader><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class></reader>"
				+ "<mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu>"
				+ "<readModes><readMode><class>com.welmevio.device.impl.SynchReadMode</class></readMode></readModes></" + alias + ">";
	}

	@After
	public void tearDown() {
		ApplicationName.setAppDeployDir("deploy/conf");
		ApplicationNameStatic.setAppDeployDir(null);
	}

	@Test(timeout = 20000)
	public void staticDevicesByAddressAndTemplatesBySpec() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		// Obtained while the deploy directory is still deploy/conf, before it is switched to the
		// temporary folder.
		DeviceManager.getGlobal();
		File deploy = tmp.getRoot();
		File devices = new File(deploy, "shop/META-INF/devices");
		File templates = new File(deploy, "META-INF/device-templates");
		devices.mkdirs();
		templates.mkdirs();
		Files.writeString(new File(devices, "door.xml").toPath(), "<aliases>" + device("d1", "door@1", "127.0.0.2", true) + "</aliases>");
		// the short name: family code and major version
		Files.writeString(new File(templates, "09-m-150.xml").toPath(), "<aliases>" + device("t", "template@0", "127.0.0.9", false) + "</aliases>");
		ApplicationName.setAppDeployDir(deploy.getAbsolutePath());
		ApplicationNameStatic.setAppDeployDir(deploy.getAbsolutePath());

		TemplateBasedDeviceResolver resolver = new TemplateBasedDeviceResolver();
		resolver.init(new HashMap<String, Object>());
		Device found = resolver.resolveStatic(new FakeNetworkDevice("127.0.0.2"));
		assertNotNull(found);
		assertEquals("door@1", found.getID());
		// The static device found by address is the same object as the first one the resolver
		// holds.
		assertSame(resolver.getStatic().next(), resolver.getStatic("127.0.0.2", found));
		// No static device has the reader address 127.0.0.3.
		assertNull(resolver.resolveStatic(new FakeNetworkDevice("127.0.0.3")));

		Map<String, Object> def = new HashMap<String, Object>();
		def.put("def", "{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"150\",\"code\":\"0091202\"}");
		DefaultDeviceSpec spec = new DefaultDeviceSpec();
		spec.init(def);
		Device d = resolver.resolveDynamic(spec);
		assertEquals("template@0", d.getID());
		assertSame(spec, d.getSpec());
		// Two dynamic resolves of the same spec give two distinct devices.
		assertNotSame(d, resolver.resolveDynamic(spec));
		def.put("def", "{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"60\",\"code\":\"0091301\"}");
		spec = new DefaultDeviceSpec();
		spec.init(def);
		// Series 60 with code 0091301 fits no template file, so nothing is resolved.
		assertNull(resolver.resolveDynamic(spec));
	}
}
