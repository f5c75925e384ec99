package com.welmevio.util;

import static org.junit.Assert.assertTrue;

import com.welmevio.agent.Start;
import com.welmevio.device.impl.controller.DeviceControllerSupport;
import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.utils.ConsoleRunner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The generator feeds its synthetic reads into the processor of the agent started on the shipped deploy folder. */
public class PerfTesterConsoleTest {

	/** Put behind the configured processor: counts the generator's inventories. */
	public static class GeneratedSeen extends ProcessorInventorySupport {
		static final CountDownLatch latch = new CountDownLatch(20);

		@Override
		public void process(Inventory inv) {
			if (inv != null && inv.size() > 0 && "device ID".equals(inv.getDeviceId())) latch.countDown();
		}

		public void notify(ReadEvent read) {
		}

		public void notify(Collection<ReadEvent> reads) {
		}

		public void shutdown() {
		}
	}

	@Test(timeout = 60000)
	public void startFeedsTheChosenRateIntoTheProcessor() throws Exception {
		System.setProperty("KEONNBASE", "deploy");
		System.setProperty("KEONNDEPLOY", "deploy/conf");
		final Start start = new Start();
		Thread t = new Thread(start::start);
		t.setDaemon(true);
		t.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			Map<String, Object> conf = new HashMap<String, Object>();
			conf.put("enabled", "true");
			conf.put("slave", new HashMap<String, Object>(Map.of("class", GeneratedSeen.class.getName())));
			((DeviceControllerSupport) ControllerManager.getDeviceInstance()).getProcessor().fromXMap(conf);
			String out = ConsoleRunner.run("start\nfalse\n400\n", "Real throughput", 20000, () -> PerfTesterConsole.main(new String[0]));
			assertTrue(out, out.contains("Throughput: 400"));
			assertTrue("no generated read reached the processor\n" + out, GeneratedSeen.latch.await(20, TimeUnit.SECONDS));
		} finally {
			start.stop();
		}
	}
}
