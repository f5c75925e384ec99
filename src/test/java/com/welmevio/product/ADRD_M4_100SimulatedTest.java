package com.welmevio.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.Start;
import com.welmevio.mcu.impl.msp430.MSP430ForSimulators;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;

import org.junit.Test;

/**
 * The shipped device, an M4-100 with only a simulated reader, takes the MCU simulator in place of
 * its MSP430: configured and inited with its GPIO, so that each read gets the GPI state.
 */
public class ADRD_M4_100SimulatedTest {

	@Test(timeout = 60000)
	public void theSimulatedMcuGivesTheGpiStateOfTheReads() throws Exception {
		System.setProperty("KEONNBASE", "deploy");
		System.setProperty("KEONNDEPLOY", "deploy/conf");
		final Start start = new Start();
		Thread t = new Thread(start::start);
		t.setDaemon(true);
		t.start();
		try {
			while (!start.isStarted()) {
				Thread.sleep(100);
			}
			Device sim1 = DeviceManager.getGlobal().getManagement().getDeviceForID("sim1");
			assertTrue(sim1.getMCU() instanceof MSP430ForSimulators);
			assertEquals(sim1, ((MSP430ForSimulators) sim1.getMCU()).getDevice());
			assertEquals(0, sim1.getMCU().getGPIOManagement().getGPIState());
		} finally {
			start.stop();
		}
	}
}
