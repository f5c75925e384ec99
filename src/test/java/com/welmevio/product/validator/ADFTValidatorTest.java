/*
 * Checks ADFTValidator against Device objects built with java.lang.reflect.Proxy, which answer
 * only getAntennas, isStarted and, in one case, rawInventory, and return null for everything else.
 * The first test configures control tags E1 and slave tags E2 and checks that E2 counts only when
 * port 2 reads it. The second checks that a running device with no antennas is reported
 * NOT_EXECUTED and never receives stop.
 */
package com.welmevio.product.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceStatus;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.HexStringX;

import org.junit.Test;

public class ADFTValidatorTest {

	/** Each read is an EPC and the reader port that read it, as "E1@1". */
	private static Device fitting(String... epcs) {
		// The reads are built once per fitting call. Every rawInventory call wraps the same
		// ReadEvent array in a fresh Inventory stamped with the current time.
		final WelmevioObjectFactory f = WelmevioObjectFactory.getGlobal();
		final ReadEvent[] reads = new ReadEvent[epcs.length];
		for (int i = 0; i < epcs.length; i++) {
			String[] read = epcs[i].split("@");
			// The part after the @ is parsed and passed as the seventh createTagData argument, so
			// "E2@1" becomes EPC E2 on port 1. An entry without an @ makes read[1] throw
			// ArrayIndexOutOfBoundsException.
			reads[i] = f.createReadEvent(f.createTagData(HexStringX.getArrayFromHexString(read[0]), System.currentTimeMillis(), 1, -50, 0, 0, Integer.parseInt(read[1]), 0, 0, null, null), "d1", "127.0.0.1");
		}
		// Antennas 1 and 2 both carry device id d1, the same id every read uses.
		final Antenna[] antennas = { f.createAntenna(1, 0, 0, "d1", 0, null, null), f.createAntenna(2, 0, 0, "d1", 0, null, null) };
		return (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getAntennas": return Arrays.asList(antennas);
			case "isStarted": return true;
			case "rawInventory": return f.createInventory("d1", Arrays.asList(reads), Inventory.Type.SYNCHRONOUS, System.currentTimeMillis());
			// Any other method, stop included, yields null. A proxied method with a primitive
			// return type would then throw NullPointerException.
			default: return null;
			}
		});
	}

	@Test
	public void missingMasterOrSlaveControlTagsAreErrors() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("tags", "E1");
		conf.put("slaveTags", "E2");
		ADFTValidator v = new ADFTValidator();
		v.init(conf);
		// E1 on port 1 and E2 on port 2 put both tags where they belong, so the status is OK.
		assertEquals(DeviceStatus.Status.OK, v.validate(fitting("E1@1", "E2@2")).getStatus());
		DeviceStatus s = v.validate(fitting("E1@1"));
		assertEquals(DeviceStatus.Status.ERROR, s.getStatus());
		// Only the missing slave tag is reported, prefixed with the slave antenna number.
		assertEquals(Arrays.asList("[SLAVE ANTENNA 2] MISSING_CONTROL_TAGS: [E2]"), s.getErrorMessages());
		// a slave tag that only the master antenna reads is missing on the slave antenna
		s = v.validate(fitting("E1@1", "E2@1"));
		assertEquals(Arrays.asList("[SLAVE ANTENNA 2] MISSING_CONTROL_TAGS: [E2]"), s.getErrorMessages());
	}

	/** A running device without antennas is not validated, and it keeps running. */
	@Test
	public void aRunningDeviceWithoutAntennasIsNotStopped() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		final List<String> calls = new ArrayList<String>();
		Device device = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
			// Every proxied call is recorded, so the test can later show that stop never came.
			calls.add(m.getName());
			switch (m.getName()) {
			case "getAntennas": return new ArrayList<Antenna>();
			case "isStarted": return true;
			default: return null;
			}
		});
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("tags", "E1");
		ADFTValidator v = new ADFTValidator();
		v.init(conf);
		// With an empty antenna list, validate reports NOT_EXECUTED even though this proxy would
		// answer rawInventory with null.
		assertEquals(DeviceStatus.Status.NOT_EXECUTED, v.validate(device).getStatus());
		assertFalse(calls.toString(), calls.contains("stop"));
	}
}
