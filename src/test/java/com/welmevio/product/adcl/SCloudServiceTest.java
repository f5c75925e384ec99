package com.welmevio.product.adcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.xmap.XMLMarshallable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cloud agent's keeper: started with the agent, it starts the cloud client that is not running
 * (its OS commands), and a new host given to the service goes into the client's settings file,
 * which keeps its other keys.
 */
public class SCloudServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void startsTheClientAndSavesTheHostItIsGiven() throws Exception {
		Path dir = tmp.newFolder().toPath();
		Path conf = dir.resolve("config.properties");
		Files.writeString(conf, "host=old.example\ncode=C1\n");
		Path ran = dir.resolve("ran");
		System.setProperty("com.welmevio.scloud.ConfFile", conf.toString());
		System.setProperty("com.welmevio.os.command.scloud.KClientCount", "echo 2");
		System.setProperty("com.welmevio.os.command.scloud.Start", "echo start >> " + ran);
		System.setProperty("com.welmevio.os.command.scloud.ShutdownX", "echo shutdown >> " + ran);
		DeployCopy d = new DeployCopy(tmp.newFolder().toPath());
		d.replace("conf/META-INF/services.xml", "</services>",
				"<service><name>SCloudService</name><class>" + SCloudService.class.getName() + "</class></service></services>");
		Start start = d.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			// two processes counted means no client: it is started, not shut down
			assertEquals("start\n", Files.readString(ran));

			XMLMarshallable service = (XMLMarshallable) ServiceManager.getGlobal().getService("SCloudService");
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("host", "new.example");
			m.put("restartCronHuman", "Daily");
			service.fromXMap(m);
			Properties p = new Properties();
			p.load(Files.newBufferedReader(conf));
			assertEquals("new.example", p.getProperty("host"));
			assertEquals("C1", p.getProperty("code"));
			Map<String, Object> out = service.toXMap();
			assertEquals("new.example", out.get("host"));
			assertTrue(out.toString(), "Daily".equals(out.get("restartCronHuman")));
		} finally {
			start.stop();
		}
	}
}
