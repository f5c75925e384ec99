/*
 * Feeds a DefaultDeviceManagement, configured to remove devices on BY, with a FIRST_HI and then a
 * BY discovery event for one simulated device. After FIRST_HI the device must be found by id
 * string, by device id object, by reader IP and by MAC. After BY it must no longer be found by id.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welmevio.impl.device.discovery.DummyDiscoveryEvent;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener.DeviceDiscoveryEvent.Type;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The registry of devices as discovery feeds it. */
public class DefaultDeviceManagementTest {

	@Test(timeout = 20000)
	public void discoveredDeviceIsRegisteredAndFoundThenRemovedOnBy() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		DefaultDeviceManagement mgm = new DefaultDeviceManagement();
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("removeOnBy", "true");
		// removeOnBy set to true is what makes the BY event below unregister the device; this key
		// is the only one in the map.
		mgm.init(conf);
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(DeviceSupportTest.deviceConf("tower@10", SynchReadMode.class.getName()));
		// as a discoverer hands it: with the network device of its reader
		((DeviceSetter) d).setReaderNetworkDevice(new FakeNetworkDevice("127.0.0.1"));

		mgm.notify(new DummyDiscoveryEvent(d, Type.FIRST_HI));
		// assertSame checks identity, so each lookup must hand back the very instance that was
		// notified and not an equal one.
		assertSame(d, mgm.getDeviceForID("tower@10"));
		assertSame(d, mgm.getDeviceForID(d.getDeviceID()));
		// The IP and MAC keys come from the device's own getters, read after its reader network
		// device was set to a loopback address above.
		assertSame(d, mgm.getDeviceForIP(d.getRFReaderIP()));
		assertSame(d, mgm.getDeviceForMac(d.getMac()));

		mgm.notify(new DummyDiscoveryEvent(d, Type.BY));
		assertNull(mgm.getDeviceForID("tower@10"));
	}
}
