package com.welmevio.advannetlib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local server launcher runs the agent of a server folder (lib/, conf/, templates/) in its own
 * JVM and returns once its REST service has started.
 */
public class FileSystemAdvanNetServerMgmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void startsTheAgentOfTheFolderAndWaitsForItsRestService() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		Files.createDirectories(copy.base.resolve("templates/devices"));
		Path lib = Files.createDirectories(copy.base.resolve("lib"));
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		int n = 0;
		for (String entry : cp.split(File.pathSeparator)) {
			// a classes folder joins the lib/ folder under a jar's name
			Files.createSymbolicLink(lib.resolve((n++) + ".jar"), new File(entry).getAbsoluteFile().toPath());
		}
		FileSystemAdvanNetServerMgm mgm = new FileSystemAdvanNetServerMgm();
		try {
			long t0 = System.currentTimeMillis();
			String id = mgm.start(Map.of("dir", copy.base.toString()));
			assertNotNull(id);
			assertTrue(System.currentTimeMillis() - t0 < 10000);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3161/status").openConnection();
			assertEquals(200, c.getResponseCode());
			mgm.stop(id);
		} finally {
			mgm.shutdown();
		}
	}
}
