package com.welmevio.advannetlib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.advannetlib.spec.AdvanNetServerListener;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.EventMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.message.AbstractMessage;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The client library's view of an agent: the reads of its data stream reach the device's listener. */
public class DefaultAdvanNetServerInstanceTest {

	@Test(timeout = 20000)
	public void aDeviceListenerGetsTheReadsOfTheStream() throws Exception {
		String body = "<event><class>TAG_READ</class><ts>1</ts><advannetId>a1</advannetId><deviceId>sim1</deviceId><tag><class>TAG_DATA</class>"
				+ "<epc>DDDDDDDDDDDDDDDDDDDDDD4B</epc><ts>1</ts><rssi>-70</rssi><antenna>1</antenna><mux1>0</mux1><mux2>0</mux2><readCount>1</readCount></tag></event>";
		// a first frame without a body, then a read
		InventoryMessage read = (InventoryMessage) received("ADVANNET/1.1\r\nContent-Length:0\r\nContent-Type:text/xml\r\n\r\nADVANNET/1.1\r\nContent-Length:"
				+ body.length() + "\r\nContent-Type:text/xml\r\n\r\n" + body + "\r\n\r\n", null);
		assertEquals("DDDDDDDDDDDDDDDDDDDDDD4B", read.getInventoryX().getItems().iterator().next().getEPC().toHexString());
	}

	/**
	 * Plays the agent's REST API, asked for its devices, and its data stream (their ports are fixed), writes frames to
	 * the stream and gives the first message that reaches the listener of device sim1; with reply, the stream's first
	 * reply line goes into reply[0].
	 */
	private static AdvanNetMessage received(String frames, String[] reply) throws Exception {
		HttpServer rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3161), 0);
		rest.createContext("/devices/jsonMinDevices", ex -> {
			byte[] devices = "<response><status>OK</status><data><result>[]</result></data></response>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, devices.length);
			ex.getResponseBody().write(devices);
			ex.close();
		});
		rest.start();
		try (ServerSocket agent = new ServerSocket(3177, 1, InetAddress.getLoopbackAddress())) {
			DefaultAdvanNetServerInstance instance = (DefaultAdvanNetServerInstance) ClassFactoryManager.getGlobal().getInstance("ADVANNET_INSTANCE");
			instance.setAddress(InetAddress.getLoopbackAddress());
			instance.init();
			BlockingQueue<AdvanNetMessage> got = new LinkedBlockingQueue<AdvanNetMessage>();
			Device sim1 = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
					(p, m, a) -> "getID".equals(m.getName()) ? "sim1" : null);
			instance.registerListener(new AdvanNetServerListener() {
				public void onDeviceMessage(DeviceMessage message) {
					got.add(message);
				}

				public void onAdvanNetMessage(AdvanNetMessage message) {
					got.add(message);
				}
			}, sim1);
			instance.connect();
			// the instance is shut down while the stream it reads is still open: closed first, the stream's end
			// would have its listener thread reopen the socket under shutdown()
			try (Socket s = agent.accept(); OutputStream out = s.getOutputStream()) {
				try {
					out.write(frames.getBytes(StandardCharsets.UTF_8));
					out.flush();
					if (reply != null)
						reply[0] = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					return got.poll(10, TimeUnit.SECONDS);
				} finally {
					instance.shutdown();
				}
			}
		} finally {
			rest.stop(0);
		}
	}

	/** An event message that is no device message: its device is named by its event alone. */
	public static class EventOnlyMessage extends AbstractMessage implements EventMessage, AdvanNetMessage {
		private AdvanNetEvent event;

		public AdvanNetEvent getEvent() {
			return event;
		}

		public void setEvent(AdvanNetEvent event) {
			this.event = event;
		}

		public void setAdvanNetId(String id) {
		}

		@Override
		public void fromXMap(Map m) throws InvalidFormatException {
			super.fromXMap(m);
			event = (AdvanNetEvent) ClassFactoryManager.getGlobal().getInstance("GPI");
			event.fromXMap((Map) m.get("event"));
		}
	}

	@Test(timeout = 20000)
	public void anEventMessageReachesTheListenersOfItsEventsDevice() throws Exception {
		String body = "<message><class>" + EventOnlyMessage.class.getName() + "</class><type>GPI</type>"
				+ "<event><class>GPI</class><deviceId>sim1</deviceId></event></message>";
		String[] reply = new String[1];
		EventMessage em = (EventMessage) received("ADVANNET/1.0\r\nContent-Length:" + body.length() + "\r\nContent-Type:text/xml\r\n\r\n" + body + "\r\n", reply);
		assertTrue(reply[0], reply[0].startsWith("ADVANNET/1.0 200"));
		assertEquals("sim1", ((DeviceEvent) em.getEvent()).getDeviceId());
	}
}
