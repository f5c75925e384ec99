package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.model.TagDataX;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

/** MQTTService publishing reads to an MQTT broker in the JVM. */
public class MQTTServiceTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test(timeout = 30000)
	public void readIsPublishedWithTheScriptedTopicAndBody() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(p));
		MqttClient sub = new MqttClient("tcp://127.0.0.1:" + port, "r3sub", new MemoryPersistence());
		MQTTService mqtt = new MQTTService();
		try {
			final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
			sub.connect();
			sub.subscribe("/tags/#", (topic, msg) -> got.add(topic + " " + new String(msg.getPayload(), StandardCharsets.UTF_8)));

			// declared with its broker but no script (which leaves it in error), then configured
			Map<String, Object> decl = new HashMap<String, Object>();
			decl.put("broker", "tcp://127.0.0.1:" + port);
			decl.put("clientId", "r3pub");
			mqtt.init(decl);
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("enabled", "true");
			m.put("broker", "tcp://127.0.0.1:" + port);
			m.put("clientId", "r3pub");
			m.put("config", "[{\"event\":\"TAG_READ\",\"topic\":\"'/tags/'+ctx_devid\",\"body\":\"var body=ctx_tags[0].getEPC();\"}]");
			mqtt.fromXMap(m);
			mqtt.start();
			// the service connects to the broker on its own thread: hand the read again until it is published
			String published = null;
			for (int i = 0; i < 30 && published == null; i++) {
				mqtt.process(new TagDataX[] { SQLServiceTest.tag("300833b2ddd9014000000001", 1) }, 1);
				published = got.poll(500, TimeUnit.MILLISECONDS);
			}
			assertEquals("/tags/ 300833B2DDD9014000000001", published);
		} finally {
			mqtt.stop();
			if (sub.isConnected()) sub.disconnect();
			sub.close();
			broker.stopServer();
		}
	}
}
