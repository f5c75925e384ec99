/*
 * Builds a throwaway deploy folder that holds the shipped connectors.xml and an aliases.xml
 * defining two device specs, then points ApplicationName at it. The product management is then
 * built through ClassFactoryManager, and the test checks which spec each firmware code resolves
 * to. Spec M150 arrives through specsList and spec M60 through the specs map.
 */
package com.welmevio.impl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.product.WelmevioProductManagement;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AliasesBasedProductManagementTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firmwareCodeResolvesToTheSpecOfThatCode() throws Exception {
		File deploy = tmp.newFolder("deploy");
		new File(deploy, "META-INF").mkdirs();
		// the agent's deploy aliases, and two specs
		Files.copy(new File("deploy/conf/META-INF/connectors.xml").toPath(), new File(deploy, "META-INF/connectors.xml").toPath());
		Files.write(new File(deploy, "META-INF/aliases.xml").toPath(), ("<aliases>"
				+ "<TEST_SPEC_M150><class>com.welmevio.device.impl.DefaultDeviceSpec</class>"
				+ "<def>{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"150\",\"code\":\"0091202\"}</def></TEST_SPEC_M150>"
				+ "<TEST_SPEC_M60><class>com.welmevio.device.impl.DefaultDeviceSpec</class>"
				+ "<def>{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"60\",\"code\":\"0091301\"}</def></TEST_SPEC_M60>"
				+ "</aliases>").getBytes("UTF-8"));
		// The deploy dir is set before getInstance, so the alias names in conf refer to this
		// folder's two definitions.
		ApplicationName.setAppDeployDir(deploy.getAbsolutePath());

		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", AliasesBasedProductManagement.class.getName());
		// The list is comma-separated with a newline and spaces, and it names an alias that does
		// not exist; building must still succeed.
		conf.put("specsList", "TEST_SPEC_M150,\n NO_SUCH_SPEC");
		conf.put("specs", Collections.singletonMap("spec", Collections.singletonMap("dc", "TEST_SPEC_M60")));
		WelmevioProductManagement pm = (WelmevioProductManagement) ClassFactoryManager.getGlobal().getInstance(conf);

		FirmwareInfo fi = new FirmwareInfo();
		fi.setWelmevioCode("0091202");
		DeviceSpec ds = pm.resolve(fi);
		assertEquals("150", ds.getSeries());
		// The code "091301" has no leading zero, yet it is expected to resolve to the spec whose
		// code is "0091301".
		fi.setWelmevioCode("091301");
		assertEquals("60", pm.resolve(fi).getSeries());
		fi.setWelmevioCode("0099999");
		// A code matching neither spec gives null rather than an exception.
		assertNull(pm.resolve(fi));
	}
}
