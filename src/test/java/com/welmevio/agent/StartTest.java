package com.welmevio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.device.impl.controller.DeviceControllerSupport;
import com.welmevio.device.impl.processor.ProcessorInventorySupport;
import com.welmevio.mcu.impl.msp430.MSP430ForSimulators;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.reader.ControllerManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the agent on the shipped deploy folder and waits for the reads of its simulated device
 * to reach the processor chain.
 */
public class StartTest {

	/** Put behind the configured processor: counts down on the first inventory with reads. */
	public static class ReadsSeen extends ProcessorInventorySupport {
		static final CountDownLatch latch = new CountDownLatch(1);

		@Override
		public void process(Inventory inv) {
			if (inv != null && inv.size() > 0) latch.countDown();
		}

		public void notify(ReadEvent read) {
		}

		public void notify(Collection<ReadEvent> reads) {
		}

		public void shutdown() {
		}
	}

	@Test(timeout = 60000)
	public void readsOfTheSimulatedDeviceReachTheProcessor() throws Exception {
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
			conf.put("slave", new HashMap<String, Object>(Map.of("class", ReadsSeen.class.getName())));
			((DeviceControllerSupport) ControllerManager.getDeviceInstance()).getProcessor().fromXMap(conf);
			assertTrue("no read reached the processor", ReadsSeen.latch.await(20, TimeUnit.SECONDS));
			// with only a simulated reader the device's MCU is the simulator, bound to it, whose GPIO gives each read its GPI state
			Device sim1 = DeviceManager.getGlobal().getManagement().getDeviceForID("sim1");
			assertEquals(sim1, ((MSP430ForSimulators) sim1.getMCU()).getDevice());
			assertEquals(0, sim1.getMCU().getGPIOManagement().getGPIState());
		} finally {
			start.stop();
		}
	}
}
