/*
 * Starts an HTTP server on a free localhost port that queues each request as "method URI body" and
 * answers 500 under /refused and 200 elsewhere. Each test then writes its own services.xml into a
 * temporary deploy folder and loads it through the global ServiceManager. It sends test messages
 * through the loaded services and checks either the queued request against MessageUtil's rendering
 * of the message or the reply the server returns. The server is made before each test and stopped
 * after it, and load must run before getService can find the services a test declares.
 */
package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.welmevio.agent.impl.service.SocketMessagingServiceTest.TestMessage;
import com.welmevio.util.MessageUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.message.SynchronousMessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Messages routed by type through the services declared in META-INF/services.xml, and pushed by
 * URLMessagingService to an HTTP server in the JVM.
 */
public class URLMessagingServiceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private HttpServer http;
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back with
		// getAddress().getPort() for the server.host.port setting; backlog 0 takes the system
		// default.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// The queue lets the test thread wait with poll for a request that is handled on the
			// server's thread; the body is read whole and decoded as UTF-8 so it compares directly
			// with MessageUtil's text.
			posts.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
			// Length -1 sends no response body; only paths starting with /refused get 500, so only
			// the refused test sees a failed push.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/refused") ? 500 : 200, -1);
			ex.close();
		});
		http.start();
	}

	@After
	public void tearDown() {
		// Delay 0 stops the server at once instead of waiting for exchanges in progress.
		http.stop(0);
	}

	/** Loads the services declared in a services.xml of a deploy folder of its own. */
	private void load(String services) throws Exception {
		File meta = new File(dir.getRoot(), "META-INF");
		meta.mkdirs();
		// The TemporaryFolder rule gives each test a fresh root, so each test's services.xml is
		// the only one there.
		Files.write(new File(meta, "services.xml").toPath(), services.getBytes(StandardCharsets.UTF_8));
		// The previous KEONNDEPLOY value is saved so the finally block can put it back, or clear
		// it if it was unset, leaving later tests with the deploy folder they had.
		String deploy = System.getProperty("KEONNDEPLOY");
		System.setProperty("KEONNDEPLOY", dir.getRoot().getPath());
		try {
			// The load runs while KEONNDEPLOY points at the temporary folder holding the
			// services.xml just written.
			ServiceManager.getGlobal().loadAllServices();
		} finally {
			if (deploy == null) System.clearProperty("KEONNDEPLOY");
			else System.setProperty("KEONNDEPLOY", deploy);
		}
	}

	@Test(timeout = 20000)
	public void inventoryMessageIsRoutedAndPostedOthersFallBack() throws Exception {
		// UTRouter sends inventory messages to UTHand, which targets UTPush, and sends the
		// [NOTPROCESSED] type to UTVoid; UTPush posts to the in-JVM server with servlet name r.
		load("<services>"
				+ "<service><name>UTRouter</name><class>" + MessageProcessorService.class.getName() + "</class>"
				+ "<processors><processor><type>inventory</type><service>UTHand</service></processor>"
				+ "<processor><type>[NOTPROCESSED]</type><service>UTVoid</service></processor></processors></service>"
				+ "<service><name>UTHand</name><class>" + NonThreadedMessagingService.class.getName() + "</class><target>UTPush</target></service>"
				+ "<service><name>UTVoid</name><class>com.welmevio.impl.service.VoidService</class></service>"
				+ "<service><name>UTPush</name><class>" + URLMessagingService.class.getName() + "</class>"
				+ "<server.host>localhost</server.host><server.host.port>" + http.getAddress().getPort() + "</server.host.port>"
				+ "<server.servletName>r</server.servletName></service>"
				+ "</services>");
		MessageService router = (MessageService) ServiceManager.getGlobal().getService("UTRouter");

		Message m = new TestMessage("inventory");
		// The status message goes first, so if it were pushed it would be at the head of the queue
		// and fail the next assertion.
		router.processMessage(new TestMessage("status"));
		router.processMessage(m);

		// The expected request is a POST to /echo/ followed by the servlet name, with the message
		// in MessageUtil's form plus a trailing newline; the 10 s poll allows for delivery on
		// another thread.
		assertEquals("POST /echo/r " + MessageUtil.toString(m, true) + StringUtil.NEW_LINE, posts.poll(10, TimeUnit.SECONDS));
		// A further 300 ms with nothing queued shows the status message was not pushed.
		assertNull("the unrouted message was posted", posts.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test(timeout = 20000)
	public void refusedMessageIsKeptByTheDataLogger() throws Exception {
		// The folder starts empty, so a count of exactly one file after the refused post shows one
		// message was kept.
		File kept = dir.newFolder("kept");
		// The DataLogger writes into kept; server.context refused sends the push to the path that
		// answers 500, and enableLogger is set on the pushing service.
		load("<services>"
				+ "<service><name>DataLogger</name><class>com.welmevio.framework.service.FileDataLogger</class><directory>" + kept.getPath() + "</directory></service>"
				+ "<service><name>UTRefused</name><class>" + URLMessagingService.class.getName() + "</class>"
				+ "<server.host>localhost</server.host><server.host.port>" + http.getAddress().getPort() + "</server.host.port>"
				+ "<server.context>refused</server.context><enableLogger>true</enableLogger></service>"
				+ "</services>");
		Message m = new TestMessage("inventory");
		((MessageService) ServiceManager.getGlobal().getService("UTRefused")).processMessage(m);

		// With server.context set, the path is /refused with no /echo prefix.
		assertEquals("POST /refused " + MessageUtil.toString(m, true) + StringUtil.NEW_LINE, posts.poll(10, TimeUnit.SECONDS));
		assertEquals(1, kept.list().length);
	}

	@Test(timeout = 20000)
	public void synchronousMessageGetsTheReplyOfTheServer() throws Exception {
		// The reply is a status message in MessageUtil's form, held as bytes so its length can be
		// sent as the content length.
		byte[] reply = MessageUtil.toString(new TestMessage("status"), true).getBytes(StandardCharsets.UTF_8);
		// This more specific /reply context takes these requests instead of the / context, so
		// nothing is queued for this test.
		http.createContext("/reply", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		load("<services>"
				+ "<service><name>UTReply</name><class>" + URLMessagingService.class.getName() + "</class>"
				+ "<server.host>localhost</server.host><server.host.port>" + http.getAddress().getPort() + "</server.host.port>"
				+ "<server.context>reply</server.context></service>"
				+ "</services>");
		// The returned message must be the server's status reply, not the inventory message that
		// was sent.
		Message r = ((SynchronousMessageService) ServiceManager.getGlobal().getService("UTReply")).processMessageSynchronous(new TestMessage("inventory"));

		assertEquals("status", r.getType());
	}
}
