/*
 * Starts a copied agent with a DefaultConfRuntime, waits for the simulated device sim1 to run,
 * exports its runtime configuration as an XMap and imports two objects rebuilt from that map.
 * INV_READ_TIME is set to 900 between export and import, so the value read after each import shows
 * whether the stored configuration was applied. The agent is stopped in a finally block.
 */
package com.welmevio.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ConfRuntime;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.DeviceUtil;

import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A device's exported configuration imports back into the running device, which then counts as
 * user configured; a configuration of another MAC is refused.
 */
public class DeviceConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void exportedConfigImportsBackAndOtherMacIsRefused() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		// The CONF_RUNTIME entry is inserted just before the DEVICE_MANAGER entry of
		// connectors.xml, with ignoreStaticDevices set to false.
		copy.replace("conf/META-INF/connectors.xml", "\t<DEVICE_MANAGER", "<CONF_RUNTIME scope=\"singleton\"><class>"
				+ DefaultConfRuntime.class.getName() + "</class><ignoreStaticDevices>false</ignoreStaticDevices></CONF_RUNTIME>\n\t<DEVICE_MANAGER");
		Start start = copy.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			Device d = DeviceUtil.getDeviceByID("sim1");
			while (!DeviceUtil.isRunning(d)) Thread.sleep(100);
			ConfRuntime runtime = AdvanNetManager.getGlobal().getConfRuntime();
			Object exported = ((XMLMarshallable) runtime.getRuntimeDeviceConfig(d)).toXMap();
			// 900 differs from the exported value, 500, so a successful import is visible as a
			// change back.
			d.setParameter(ReaderParam.INV_READ_TIME, 900);

			// Each import is rebuilt from the same map, so changing this object's MAC leaves the
			// second import untouched.
			DeviceConfig other = (DeviceConfig) XMLMarshallableUtil.getObjectFromMap((java.util.Map) exported);
			other.setMac(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 });
			assertFalse(runtime.applyRuntimeDeviceConfig(d, other, false));
			// A refused import leaves the device as it was, so the value is still 900.
			assertEquals(900, d.getParameter(ReaderParam.INV_READ_TIME));

			DeviceConfig imported = (DeviceConfig) XMLMarshallableUtil.getObjectFromMap((java.util.Map) exported);
			assertTrue(runtime.applyRuntimeDeviceConfig(d, imported, false));
			// The device is read again by ID, so the checks see the device the manager holds after
			// the import.
			d = DeviceUtil.getDeviceByID("sim1");
			assertEquals(500, d.getParameter(ReaderParam.INV_READ_TIME));
			assertEquals(Device.DeviceConfigMode.USER_CONFIG, d.getConfigMode());
		} finally {
			start.stop();
		}
	}
}
