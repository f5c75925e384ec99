/*
 * Checks that a device's serial is its spec's code, a double colon and its MAC in upper-case hex,
 * so 00 20 4A 11 22 33 gives 00204A112233. A null device is refused with error code 19.
 */
package com.welmevio.impl.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import net.ihg.util.ApplicationName;

import org.junit.Test;

public class MacBasedDeviceSerialMgmTest {

	@Test
	public void serialIsTheDeviceCodeAndItsMac() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		final DefaultDeviceSpec spec = new DefaultDeviceSpec();
		spec.init(Collections.singletonMap("def", "{\"fname\":\"ADRD\",\"rel\":\"M\",\"series\":\"150\",\"tech\":\"150\",\"code\":\"0091401\"}"));
		// A proxy stands in for the device: only getMac and getSpec answer and every other method
		// returns null, so the serial needs nothing else.
		Device d = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMac": return new byte[] { 0x00, 0x20, 0x4A, 0x11, 0x22, 0x33 };
			case "getSpec": return spec;
			default: return null;
			}
		});
		assertEquals("0091401::00204A112233", new MacBasedDeviceSerialMgm().getSerial(d));
		try {
			new MacBasedDeviceSerialMgm().getSerial(null);
			fail();
		} catch (DeviceException e) {
			assertEquals(19, e.getCodeError());
		}
	}
}
