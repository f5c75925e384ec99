/*
 * Drives the device monitor by hand over one connected simulated device whose reader module can be
 * made to stop answering. The device is built from an aliases file, given the fake module,
 * registered with the global device management and connected. Each callbackNR call then runs one
 * monitor pass, and the asserts read the alive status and the running status that the pass left.
 */
package com.welmevio.impl.device;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceMonitor;
import com.welmevio.spec.device.DeviceMonitor.AliveStatus.Status;
import com.welmevio.spec.device.DeviceMonitor.RunningStatus.RunStatus;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.util.alias.AliasesFile;

import java.io.File;
import java.nio.file.Files;

import net.ihg.util.ApplicationName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The liveness monitor of the agent: a connected device whose module stops answering goes to
 * COMM_ERROR and is shut down; when the module answers again its state is recovered.
 */
public class CronBasedDeviceMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A module that answers while alive is set. */
	static class Module extends FakeNetworkDevice {
		/**
		 * Volatile so that a change made by the test is seen by whatever thread calls isAlive.
		 */
		volatile boolean alive = true;

		Module(String ip) {
			super(ip);
		}

		@Override
		public boolean isAlive() {
			return alive;
		}
	}

	@Test(timeout = 20000)
	public void unreachableDeviceIsShutDownAndRecoveredWhenBack() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		File f = tmp.newFile("door.xml");
		Files.writeString(f.toPath(), "<aliases><d1><class>com.welmevio.device.impl.ImpinjDevice</class><id>door@1</id><ip>127.0.0.2</ip>"
				+ "<spec><class>DEVICE_SPEC</class><family>SIM</family><numericalCode>101001</numericalCode></spec>"
				+ "<reader><class>com.welmevio.reader.impl.simulator.Z0EventBasedReaderSimulator</class></reader>"
				+ "<mcu><class>com.welmevio.mcu.impl.VoidMCU</class></mcu>"
				+ "<readModes><readMode><class>com.welmevio.device.impl.SynchReadMode</class></readMode></readModes></d1></aliases>");
		Device d = (Device) AliasesFile.fromFile(f).getAliases().next();
		Module module = new Module("127.0.0.2");
		((DeviceSetter) d).setReaderNetworkDevice(module);
		((DeviceSetter) d).loadComplete();
		// Registered under its own id so that the global monitor knows about it.
		DeviceManager.getGlobal().getManagement().addDevice(d.getID(), d);
		CronBasedDeviceMonitor monitor = (CronBasedDeviceMonitor) DeviceManager.getGlobal().getMonitor();
		d.connect();
		DeviceMonitor.RunningStatus running = monitor.getRunningMode(d);
		assertEquals(RunStatus.CONNECTED, running.getStatus());

		// A null argument is enough for a pass here. The running status object fetched above is
		// read again after each pass, so it reflects later changes.
		monitor.callbackNR(null);
		assertEquals(Status.ALIVE, monitor.getStatusForDevice(d).getStatus());
		module.alive = false;
		monitor.callbackNR(null);
		assertEquals(Status.NOT_REACHABLE, monitor.getStatusForDevice(d).getStatus());
		assertEquals(RunStatus.COMM_ERROR, running.getStatus());

		module.alive = true;
		monitor.callbackNR(null);
		assertEquals(Status.ALIVE, monitor.getStatusForDevice(d).getStatus());
		assertEquals(RunStatus.CONNECTED, running.getStatus());
	}
}
