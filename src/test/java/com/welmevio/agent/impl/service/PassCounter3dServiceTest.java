package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.impl.device.DefaultPeopleCounterMgm;
import com.welmevio.impl.device.OnTracePeopleCounterInstance;
import com.welmevio.spec.device.DeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 3D pass counter service of a deploy hands the totals a counter sends to its url_interface.php
 * to the people counter ONTRACE_PASSCOUNTER_3D.
 */
public class PassCounter3dServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void counterTotalsReachThePeopleCounter() throws Exception {
		// the service listens on port 80: a run that may not bind it skips the test
		try (ServerSocket probe = new ServerSocket(80)) {
		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		copy.replace("conf/META-INF/connectors.xml", "\t</DEVICE_MANAGER>", "<peopleCounterMgm><class>" + DefaultPeopleCounterMgm.class.getName()
				+ "</class><instances><instance><id>ONTRACE_PASSCOUNTER_3D</id><class>" + OnTracePeopleCounterInstance.class.getName()
				+ "</class><buffSize>10</buffSize></instance></instances></peopleCounterMgm></DEVICE_MANAGER>");
		copy.replace("conf/META-INF/services.xml", "</services>", "<service><name>PassCounter3d</name><class>"
				+ PassCounter3dService.class.getName() + "</class><enabled>true</enabled></service></services>");
		Start start = copy.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			OnTracePeopleCounterInstance pc = (OnTracePeopleCounterInstance) DeviceManager.getGlobal().getPeopleCounterMgm().getInstance("ONTRACE_PASSCOUNTER_3D");
			for (String total : new String[] { "7", "x", "3" }) {
				try (InputStream in = new URL("http://127.0.0.1:80/url_interface.php?class=x&total=" + total).openStream()) {
					in.readAllBytes();
				}
				if (!total.equals("x")) {
					// a total that is no number leaves the count as it was
					while (pc.getAreaCount(null) != Integer.parseInt(total)) Thread.sleep(50);
				}
			}
			assertEquals(3, pc.getAreaCount(null));
		} finally {
			start.stop();
		}
	}
}
