package com.welmevio.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.controller.DeviceControllerSupport;
import com.welmevio.spec.reader.ControllerManager;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The kernel module on the shipped deploy folder: started, stopped and started again, the reads
 * of its simulated device reach the processor and the data stream each time.
 */
public class StartWrapperTest {

	@Test(timeout = 120000)
	public void moduleStartsStopsAndStartsAgainWithReadsEachTime() throws Exception {
		System.setProperty("KEONNBASE", "deploy");
		System.setProperty("KEONNDEPLOY", "deploy/conf");
		StartWrapper module = new StartWrapper("test");
		try {
			for (int i = 0; i < 2; i++) {
				// a batch left from the first run may come first: wait for two more
				DeployCopy.Seen.invs.clear();
				Thread t = new Thread(module::start);
				t.setDaemon(true);
				t.start();
				while (!module.isRunning()) Thread.sleep(100);
				Map<String, Object> conf = new HashMap<String, Object>();
				conf.put("enabled", "true");
				conf.put("slave", new HashMap<String, Object>(Map.of("class", DeployCopy.Seen.class.getName())));
				((DeviceControllerSupport) ControllerManager.getDeviceInstance()).getProcessor().fromXMap(conf);
				for (int n = 0; n < 3; n++) {
					assertNotNull("no reads in run " + i, DeployCopy.Seen.invs.poll(30, TimeUnit.SECONDS));
				}
				// the data stream serves its clients again too
				try (Socket client = new Socket("127.0.0.1", 3177)) {
					client.setSoTimeout(10000);
					assertTrue(client.getInputStream().read() >= 0);
				}
				// a start while running changes nothing
				module.start();
				module.stop();
				while (module.isRunning()) Thread.sleep(100);
			}
			long now = System.currentTimeMillis();
			module.shutdown();
			assertTrue("shutdown waited for a start", System.currentTimeMillis() - now < 10000);
		} finally {
			module.stop();
		}
	}

	/** Before an upgrade, the module removes each cache folder of the setting; one that is missing is skipped. */
	@Test
	public void preUpgradeRemovesTheCacheFolders() throws Exception {
		File a = Files.createTempDirectory("cacheA").toFile(), b = Files.createTempDirectory("cacheB").toFile();
		Files.createDirectories(new File(a, "sub").toPath().resolve("x"));
		Files.writeString(new File(b, "aliases.xml").toPath(), "<a/>");
		System.setProperty("com.welmevio.rest.aliasfile.AdvanNetCacheDir", a + ",/nonexistent/cache," + b);
		new StartWrapper("test").onPreUpgrade();
		assertFalse(a.exists());
		assertFalse(b.exists());
	}
}
