package com.welmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.lantronix.LantronixModuleResponder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * init on a module that a responder on 127.0.21.1 stands in for (UDP 30718, its command line on
 * TCP 23, the MCU behind its tunnel on TCP 10001: run under the shared port lock). The console runs
 * as its user starts it, in the agent of a deploy folder whose device manager discovers Lantronix
 * modules and knows the product of the module's code, with a simulated reader.
 */
public class AutomatedSetupConsoleTest {

	private static final String SPEC = "<class>DEVICE_SPEC</class><def>{\"fname\":\"ADRD\",\"fcode\":\"09\",\"rel\":\"M\",\"series\":\"150\",\"code\":\"0091401\"}</def>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	@Test(timeout = 120000)
	public void initConfiguresTheModuleAndBuildsItsDevice() throws Exception {
		File base = tmp.getRoot();
		String connectors = Files.readString(Paths.get("deploy/conf/META-INF/connectors.xml"))
				.replace("<initializer>", "<discoverer><class>com.welmevio.impl.device.discovery.LantronixDeviceDiscoverer_V1</class></discoverer>"
						+ "<resolver><class>com.welmevio.impl.device.discovery.TemplateBasedDeviceResolver</class></resolver><initializer>")
				.replace("</aliases>", "<PRODUCT_MANAGEMENT scope=\"singleton\"><class>com.welmevio.impl.product.AliasesBasedProductManagement</class>"
						+ "<specs><spec><deviceClass>READER_0091401</deviceClass></spec></specs></PRODUCT_MANAGEMENT><READER_0091401>" + SPEC + "</READER_0091401></aliases>");
		write(new File(base, "conf/META-INF/connectors.xml"), connectors);
		write(new File(base, "conf/META-INF/services.xml"), "<services></services>");
		write(new File(base, "templates/systems/adrd.xml"), Files.readString(Paths.get("deploy/templates/systems/sim.xml"))
				.replaceAll("<systemSpec>.*</systemSpec>", "<systemSpec>" + SPEC + "</systemSpec>"));
		write(new File(base, "conf/META-INF/device-templates/09-m-150.xml"), "<aliases><reader><class>com.welmevio.product.ADRD_M4_100</class>"
				+ "<id>reader</id><spec>" + SPEC + "</spec><reader><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class></reader>"
				+ "<mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu>"
				+ "<antennas><antenna><class>com.welmevio.impl.model.DefaultAntenna</class><definition>1:0-0;0;0</definition></antenna></antennas>"
				+ "<readModes><readMode><class>com.welmevio.device.impl.AsynchReadMode</class><default>true</default></readMode></readModes></reader></aliases>");
		// the simulated reader's firmware is the one the DEVICE tree asks for, so no upgrade is due
		write(new File(base, "cp/META-INF/dependences/DEVICE.xml"),
				"<dependences><node><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class><version></version></node></dependences>");

		try (LantronixModuleResponder module = new LantronixModuleResponder(InetAddress.getByName("127.0.21.1"), new byte[] { 0, 0x20, 0x4A, 0x21, 0, 1 }, "MA")
				.withMcu(new byte[] { 0x09, 0x14, 0x01 }, 2, 4).withCli(23)) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-DKEONNBASE=" + base,
					"-DKEONNDEPLOY=" + new File(base, "conf"), "-cp", new File(base, "cp") + File.pathSeparator + System.getProperty("java.class.path"),
					AutomatedSetupConsole.class.getName()).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try (InputStream in = p.getInputStream()) {
					in.transferTo(out);
				} catch (Exception e) {
					// ended
				}
			});
			reader.start();
			OutputStream stdin = p.getOutputStream();
			stdin.write("init\n127.0.21.1\n0091401\n".getBytes(StandardCharsets.UTF_8));
			stdin.flush();
			String s = "";
			// until the menu comes back after the init command
			for (int i = 0; i < 900 && !(s.contains("Looking up") && s.indexOf("AICConsole>", s.indexOf("Looking up")) > 0); i++) {
				Thread.sleep(100);
				s = out.toString(StandardCharsets.UTF_8);
			}
			stdin.write("quit\n".getBytes(StandardCharsets.UTF_8));
			stdin.flush();
			p.waitFor();
			reader.join();
			// the agent's log lines share the console's output: a whole one may fall between two console lines
			s = out.toString(StandardCharsets.UTF_8).replaceAll("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ .*\\R", "");
			assertTrue(s, s.contains("[/127.0.21.1] Saving communication parameters...") && s.contains("Done" + System.lineSeparator() + "[/127.0.21.1] RF module firmware:"));
			assertEquals(Arrays.asList("enable", "tunnel 1", "accept", "flush serial enable", "exit", "connect", "flush serial enable", "exit", "write", "exit"),
					module.getCommands());
			assertTrue(s, s.contains("[/127.0.21.1] Device spec: [09] ADRD"));
			assertTrue(s, s.contains("RF module firmware does not need un upgrade.") && s.contains("** |        |     |   /"));
		}
	}
}
