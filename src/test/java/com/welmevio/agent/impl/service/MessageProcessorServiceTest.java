package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;

import com.welmevio.reader.impl.inventory.MessageGeneratorProcessor;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.ReaderUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The message processor service of services.xml hands each message to the service named for its
 * type, and the others to the [NOTPROCESSED] one.
 */
public class MessageProcessorServiceTest {

	/** A service that keeps the messages it gets, by its name. */
	public static class Kept extends AbstractService implements MessageService {
		static final Map<String, List<String>> got = new LinkedHashMap<String, List<String>>();

		public void processMessage(Message message) {
			got.computeIfAbsent(getServiceName(), k -> new ArrayList<String>()).add(message.getType());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void routesEachMessageTypeToItsService() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Path dir = tmp.newFolder("META-INF").toPath();
		Files.writeString(dir.resolve("services.xml"), "<services>"
				+ "<service><name>Router</name><class>" + MessageProcessorService.class.getName() + "</class><processors>"
				+ "<processor><type>inventory</type><service>Inventories</service></processor>"
				+ "<processor><type>[NOTPROCESSED]</type><service>Rest</service></processor></processors></service>"
				+ "<service><name>Inventories</name><class>" + Kept.class.getName() + "</class></service>"
				+ "<service><name>Rest</name><class>" + Kept.class.getName() + "</class></service></services>");
		System.setProperty("KEONNDEPLOY", tmp.getRoot().getAbsolutePath());
		ServiceManager.getGlobal().loadAllServices();

		Map<String, Object> conf = new LinkedHashMap<String, Object>();
		conf.put("class", MessageGeneratorProcessor.class.getName());
		conf.put("service", new LinkedHashMap<String, Object>(Map.of("serviceName", "Router")));
		conf.put("tracker", new LinkedHashMap<String, Object>(Map.of("class", "com.welmevio.impl.track.SimpleTagTracker",
				"inHysteresis", "1", "outHysteresis", "1", "trackerTTL", "0")));
		MessageGeneratorProcessor p = (MessageGeneratorProcessor) ClassFactoryManager.getGlobal().getInstance(conf);
		List<ReadEvent> reads = new ArrayList<ReadEvent>();
		reads.add(WelmevioObjectFactory.getGlobal().createReadEvent(
				ReaderUtil.createTagData("3035EA247C437CC0000003E8", System.currentTimeMillis(), 1, -50, 0, 0, 1, 0, 0, null, null), "dev1", null));
		p.process(WelmevioObjectFactory.getGlobal().createInventory("dev1", reads, Inventory.Type.SYNCHRONOUS, 100));

		assertEquals(List.of("inventory"), Kept.got.get("Inventories"));
		assertEquals(List.of("HI_TAG"), Kept.got.get("Rest"));
	}
}
