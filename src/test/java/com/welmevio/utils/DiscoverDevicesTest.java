/*
 * Runs DiscoverDevices in a JVM of its own against two responders on different loopback addresses
 * that report the same MCU code, and checks that both are listed as the ADRD product. The test
 * writes a conf folder with the device manager's resolver, the product management and a device
 * template, and puts that folder ahead of the test class path for the child process.
 */
package com.welmevio.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.lantronix.LantronixModuleResponder;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two modules answer on UDP 30718 (bound there: run under the shared port lock). The console runs
 * as its user starts it, with a folder on the class path that names the device manager's resolver,
 * the product of the modules' code and its device template.
 */
public class DiscoverDevicesTest {

	/**
	 * Used whole inside the device template, and with its 6-character "<spec>" and 7-character
	 * "</spec>" cut off as the body of the READER_0091401 alias, so both carry the same def.
	 */
	private static final String SPEC = "<spec><class>DEVICE_SPEC</class><def>{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"150\",\"code\":\"0091401\"}</def></spec>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void listsTheModulesThatAnswer() throws Exception {
		File conf = tmp.newFolder("conf");
		new File(conf, "META-INF/device-templates").mkdirs();
		// The product management's spec list names READER_0091401, and that alias, defined in the
		// same file, holds the spec the discovered code is matched against.
		Files.writeString(new File(conf, "META-INF/connectors.xml").toPath(), "<aliases>"
				+ "<DEVICE_MANAGER scope=\"singleton\"><class>com.welmevio.spec.device.DeviceManager</class>"
				+ "<resolver><class>com.welmevio.impl.device.discovery.TemplateBasedDeviceResolver</class></resolver></DEVICE_MANAGER>"
				+ "<PRODUCT_MANAGEMENT scope=\"singleton\"><class>com.welmevio.impl.product.AliasesBasedProductManagement</class>"
				+ "<specs><spec><deviceClass>READER_0091401</deviceClass></spec></specs></PRODUCT_MANAGEMENT>"
				+ "<READER_0091401>" + SPEC.substring(6, SPEC.length() - 7) + "</READER_0091401></aliases>");
		Files.writeString(new File(conf, "META-INF/device-templates/09-m-150.xml").toPath(), "<aliases><reader>"
				+ "<class>com.welmevio.device.impl.ImpinjDevice</class><id>reader</id>" + SPEC
				+ "<reader><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class></reader>"
				+ "<mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu></reader></aliases>");
		// Both modules report these same code bytes, so both must resolve through the one product;
		// they differ in address, MAC and the two-letter string.
		byte[] code = { 0x09, 0x14, 0x01 };
		try (LantronixModuleResponder a = new LantronixModuleResponder(InetAddress.getByName("127.0.21.1"), new byte[] { 0, 0x20, 0x4A, 0x21, 0, 1 }, "MA").withMcu(code, 2, 4);
				LantronixModuleResponder b = new LantronixModuleResponder(InetAddress.getByName("127.0.21.2"), new byte[] { 0, 0x20, 0x4A, 0x21, 0, 2 }, "X5").withMcu(code, 2, 4)) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					conf.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"), DiscoverDevices.class.getName())
					.redirectErrorStream(true).start();
			// readAllBytes returns only once the child closes its output, so the output is
			// complete before the assertions.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			// Both checks are needed: the second proves each address was listed, the first that no
			// empty result was printed alongside.
			assertFalse(out, out.contains("No device found"));
			assertTrue(out, out.contains("Device[127.0.21.1] [09] ADRD") && out.contains("Device[127.0.21.2] [09] ADRD"));
		}
	}
}
