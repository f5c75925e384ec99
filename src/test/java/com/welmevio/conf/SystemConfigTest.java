/*
 * Loads a disabled SocketMessagingService UTSock with server.host host1 from a temporary
 * services.xml, stores a snapshot of the running configuration through DefaultConfManagement, and
 * then changes the host to host2. Loading and applying the stored configuration must bring host1
 * back. A reset must then leave a loaded configuration with no runtime configuration.
 */
package com.welmevio.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.impl.service.SocketMessagingService;
import com.welmevio.spec.conf.SystemConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The system configuration: a snapshot of the running services, stored, loaded and applied again. */
public class SystemConfigTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test(timeout = 20000)
	public void storedServiceSettingsComeBackWhenApplied() throws Exception {
		File meta = dir.newFolder("META-INF");
		Files.write(new File(meta, "services.xml").toPath(), ("<services><service><name>UTSock</name><class>"
				+ SocketMessagingService.class.getName() + "</class><enabled>false</enabled><server.host>host1</server.host>"
				+ "</service></services>").getBytes(StandardCharsets.UTF_8));
		// The previous KEONNDEPLOY value is restored, or cleared if it was unset, so later tests
		// keep their deploy folder.
		String deploy = System.getProperty("KEONNDEPLOY");
		System.setProperty("KEONNDEPLOY", dir.getRoot().getPath());
		try {
			ServiceManager.getGlobal().loadAllServices();
		} finally {
			if (deploy == null) System.clearProperty("KEONNDEPLOY");
			else System.setProperty("KEONNDEPLOY", deploy);
		}
		SocketMessagingService sock = (SocketMessagingService) ServiceManager.getGlobal().getService("UTSock");

		Map<String, Object> conf = new HashMap<String, Object>();
		// deviceConfigDir names the file under the temporary folder where the system configuration
		// is stored and read back.
		conf.put("deviceConfigDir", new File(dir.getRoot(), "conf/systemConf.xml").getPath());
		DefaultConfManagement cm = new DefaultConfManagement();
		cm.init(conf);
		DefaultConfRuntime runtime = new DefaultConfRuntime();
		runtime.init(new HashMap<String, Object>());

		SystemConfig snapshot = runtime.getRuntimeSystemConfig();
		// run from classes the agent has no version of its own; a packaged agent stamps it
		((DefaultSystemConfig) snapshot).setConfigVersion(snapshot.getRuntimeConfig().getVersion());
		cm.storeSystemConfig(snapshot);
		// The host is changed only after the snapshot is stored, so only the apply can bring host1
		// back.
		sock.fromXMap(new HashMap<String, Object>(Map.of("server.host", "host2")));
		SystemConfig loaded = cm.loadSystemConfig();
		assertTrue(runtime.applyAllConfig(loaded, false));
		// toXMap reads the live service, so host1 here shows the apply rewrote its settings.
		assertEquals("host1", sock.toXMap().get("server.host"));

		assertTrue(cm.resetSystemConfig());
		// After the reset a load still returns a configuration, but its runtime configuration is
		// null.
		assertEquals(null, cm.loadSystemConfig().getRuntimeConfig());
	}
}
