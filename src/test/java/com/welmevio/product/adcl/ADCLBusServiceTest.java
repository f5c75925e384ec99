package com.welmevio.product.adcl;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.spec.device.DeviceManager;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's reads reach the cloud bus: the processor hands its inventory messages to the bus
 * service, which queues them while the bus is down and, once it answers, sends the queue as one
 * log of the device (its reads come from every antenna, so its id names none) and the later
 * reads one by one from the reading antenna's id.
 */
public class ADCLBusServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void readsQueuedWhileTheBusIsDownAreSentWhenItAnswers() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		DeployCopy d = new DeployCopy(tmp.newFolder().toPath());
		d.replace("conf/META-INF/services.xml", "</services>", "<service><name>AdvanCloudBusService</name><class>"
				+ ADCLBusService.class.getName() + "</class><host>http://127.0.0.1:" + port + "</host><token>T</token>"
				+ "<fromid>rdr.${ANTENNA_PORT}</fromid><toid>I</toid><sendInventories>true</sendInventories><adclInitialDelay>100</adclInitialDelay>"
				+ "<adclCheckDelay>300</adclCheckDelay><cronResolution>@300</cronResolution><sendInactivityPeriod>0</sendInactivityPeriod></service></services>");
		d.replace("conf/META-INF/connectors.xml", DeployCopy.Seen.class.getName() + "</class>",
				"com.welmevio.reader.impl.inventory.MessageGeneratorProcessor</class><service><serviceName>AdvanCloudBusService</serviceName></service>");
		final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		HttpServer bus = HttpServer.create();
		bus.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().equals("/post")) {
				posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		Start start = d.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			while (!DeviceManager.getGlobal().getManagement().getDeviceForID("sim1").isRunning()) Thread.sleep(100);
			// the simulated reader's first reads, about ten a second, go to the queue
			Thread.sleep(2500);
			assertTrue(posts.isEmpty());
			bus.bind(new InetSocketAddress("127.0.0.1", port), 0);
			bus.start();
			boolean queued = false, live = false;
			String post;
			while (!(queued && live) && (post = posts.poll(30, TimeUnit.SECONDS)) != null) {
				queued |= post.matches("\\{\"token\":\"T\",\"fromid\":\"rdr\",\"toid\":\"I\",\"opid\":\"read\",.*\"numberitems\":([2-9]|\\d\\d+),.*");
				live |= post.matches(".*\"fromid\":\"rdr\\.1\".*\"opid\":\"inventory\".*\"numberitems\":1,\"items\":\\[\\{\"epc\":\"D{22}[0-9A-F]{2}\".*");
			}
			assertTrue("queued reads sent: " + queued + ", reads sent as they come: " + live, queued && live);
		} finally {
			start.stop();
			bus.stop(0);
		}
	}
}
