/*
 * Checks RuntimeAdvanNetServerMgm against an agent booted in this JVM from a DeployCopy. start
 * fails with ADVANNET_SERVER_SERVICE_NOT_FOUND until the agent is up. Once it is, start returns
 * the id ADVANNET_RUNTIME while the REST service answers on port 3161, and stop makes that port
 * stop answering. The second test shows that a stop followed by a start brings the service back.
 * Each test stops its agent in finally, so the next test can bind the same ports.
 */
package com.welmevio.advannetlib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetLibException;
import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The in-JVM server management hands out the agent's REST service once it runs, and stops it;
 * without an agent it has no service to give.
 */
public class RuntimeAdvanNetServerMgmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void usesTheRestServiceOfTheAgentInThisJvm() throws Exception {
		RuntimeAdvanNetServerMgm mgm = new RuntimeAdvanNetServerMgm();
		mgm.init(Map.of());
		try {
			mgm.start(Map.of());
			// Reached only if start did not throw.
			fail("no REST service before the agent boots");
		} catch (AdvanNetLibException e) {
			assertEquals(AdvanNetConstants.ERROR.ADVANNET_SERVER_SERVICE_NOT_FOUND, e.getError());
		}
		Start start = new DeployCopy(tmp.getRoot().toPath()).start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			assertEquals("ADVANNET_RUNTIME", mgm.start(Map.of()));
			assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:3161/status").openConnection()).getResponseCode());
			mgm.stop("ADVANNET_RUNTIME");
			try {
				// Any IOException, such as a refused connection, counts as the service being down.
				new URL("http://127.0.0.1:3161/status").openStream().close();
				fail("REST service still answers");
			} catch (IOException expected) {
			}
		} finally {
			start.stop();
		}
	}

	@Test(timeout = 60000)
	public void startsTheRestServiceAgainAfterAStop() throws Exception {
		RuntimeAdvanNetServerMgm mgm = new RuntimeAdvanNetServerMgm();
		mgm.init(Map.of());
		Start start = new DeployCopy(tmp.getRoot().toPath()).start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			mgm.start(Map.of());
			mgm.stop("ADVANNET_RUNTIME");
			// The restart hands back the same id as the first start.
			assertEquals("ADVANNET_RUNTIME", mgm.start(Map.of()));
			assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:3161/status").openConnection()).getResponseCode());
		} finally {
			start.stop();
		}
	}
}
