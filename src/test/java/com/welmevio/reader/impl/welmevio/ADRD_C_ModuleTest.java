/*
 * For each test, starts an IndyModuleResponder on a pseudo-terminal and an ADRD_C_Module built
 * through ClassFactoryManager and connected to its port, and closes both afterwards. The tests
 * write reader parameters and check both the driver's read-back and the module's register map.
 * They subscribe to autonomous reads and expect the responder's EPC. They also run
 * ADRC_C4_20_TempValidator against module temperature registers through a proxy Device.
 */
package com.welmevio.reader.impl.welmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.product.validator.ADRC_C4_20_TempValidator;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ADRD-C: the Indy module's registers from the reader parameters, and autonomous reading. */
public class ADRD_C_ModuleTest {

	IndyModuleResponder module;
	ADRD_C_Module reader;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Before
	public void start() throws Exception {
		module = new IndyModuleResponder();
		Map m = new HashMap();
		m.put("class", ADRD_C_Module.class.getName());
		m.put("baudrate", "115200");
		reader = (ADRD_C_Module) ClassFactoryManager.getGlobal().getInstance(m);
		// setIP receives the pty's slave path, a serial device path rather than an IP address.
		reader.setIP(module.port);
		// init follows setIP so that it uses the responder's port.
		reader.init();
	}

	@After
	public void stop() {
		reader.close();
		module.close();
	}

	@Test
	public void gen2SettingsGoToTheirRegisterBits() throws Exception {
		// a read round-trip first: the module has then applied the (unanswered) writes of init
		reader.getSessionReal();
		// Seeds the register before the write so the test can see which bits the write changes.
		module.registers.put(0x0900, 0x7F);
		reader.setParameter(ReaderParam.GEN2_SESSION, EpcGen2.SESSION.S2);
		// the read-back also waits for the write before it
		assertEquals(EpcGen2.SESSION.S2, reader.getSessionReal());
		// From 0x7F to 0x5F only bit 5 changes, so the session write leaves the register's other
		// bits as they were.
		assertEquals(0x5F, (int) module.registers.get(0x0900));

		reader.setParameter(ReaderParam.RF_REGION, EpcGen2.REGION.FCC);
		// The responder copies the region value from its OEM register into 0x0300, so this
		// read-back goes through that mapping.
		assertEquals(EpcGen2.REGION.FCC, reader.getRegionReal());
	}

	@Test
	public void autonomousReadsReachTheSubscribers() throws Exception {
		final BlockingQueue<TagDataX> reads = new LinkedBlockingQueue<TagDataX>();
		reader.subscribe(new RFIDDeviceCallback() {
			// Other events are ignored; only onRead feeds the queue.
			public void callback(Event event) {
			}

			public void onRead(RFIDReader r, TagDataX data) {
				reads.add(data);
			}
		});
		reader.setParameter(ReaderParam.INV_ANTENNAS, new int[] {1});
		// Reads arrive on another thread after startReading returns true, hence the blocking
		// queue.
		assertTrue(reader.startReading());
		// Waits at most 5 seconds. The responder answers the inventory command with one read on
		// logical antenna 0 at -55.0 dBm, which the driver reports as antenna 1 with RSSI -55.
		TagDataX t = reads.poll(5, TimeUnit.SECONDS);
		assertNotNull(t);
		assertEquals("300833B2DDD9014000000001", t.getEPC().toString());
		assertEquals(1, t.getAntenna());
		assertEquals(-55, t.getRssi());
	}

	/** The ADRD-C4-20 temperature check reads the module's PA and ambient temperatures against their thresholds. */
	@Test
	public void temperatureValidatorFailsWhenThePaIsAboveItsThreshold() throws Exception {
		// The proxy returns the test's reader for getReader and null for every other method.
		Device device = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(p, m, a) -> m.getName().equals("getReader") ? reader : null);
		module.registers.put(0xB06, 30);
		module.registers.put(0xB07, 60);
		module.registers.put(0xB0A, 70);
		module.registers.put(0xB0B, 80);
		ADRC_C4_20_TempValidator v = new ADRC_C4_20_TempValidator();
		assertEquals(DeviceStatus.Status.OK, v.validate(device).getStatus());
		// Only 0xB0A changes, from 70 to 81, one above the 80 held in 0xB0B, and that alone turns
		// OK into ERROR.
		module.registers.put(0xB0A, 81);
		assertEquals(DeviceStatus.Status.ERROR, v.validate(device).getStatus());
	}
}
