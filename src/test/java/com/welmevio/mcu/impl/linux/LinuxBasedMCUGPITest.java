package com.welmevio.mcu.impl.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.impl.model.DefaultDeviceID;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.GPIEvent;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A board's MCU whose GPIO is a sysfs tree (a temp folder): an edge on an input line becomes a GPI
 * event of the device in the agent's event management.
 */
public class LinuxBasedMCUGPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void anInputEdgeBecomesAGPIEventOfTheDevice() throws Exception {
		File gpio60 = tmp.newFolder("gpio60");
		for (String f : new String[] { "value", "direction", "edge" }) {
			Files.write(new File(gpio60, f).toPath(), (f.equals("value") ? "0" : "").getBytes(StandardCharsets.US_ASCII));
		}
		String base = tmp.getRoot().getAbsolutePath() + "/gpio${pin}";
		File meta = tmp.newFolder("META-INF");
		Files.write(new File(meta, "aliases.xml").toPath(), ("<aliases>"
				+ "<LINUX_SPEAKER><class>com.welmevio.mcu.impl.linux.LinuxSpeakerFeature</class></LINUX_SPEAKER>"
				+ "<LINUX_BUZZER><class>com.welmevio.mcu.impl.linux.LinuxBuzzerFeature</class></LINUX_BUZZER>"
				+ "<SYSFS_GPIO><class>com.welmevio.os.io.LinuxBasedGPIOManagement</class>"
				+ "<gpioDirectory>" + base + "</gpioDirectory><gpioValueFile>" + base + "/value</gpioValueFile>"
				+ "<gpioDirectionFile>" + base + "/direction</gpioDirectionFile><gpioEdgeFile>" + base + "/edge</gpioEdgeFile>"
				+ "<exportCommand>true</exportCommand><unexportCommand>true</unexportCommand><directionCommand>true</directionCommand><edgeCommand>true</edgeCommand>"
				+ "<disableADC>true</disableADC><disablePWM>true</disablePWM><asynchDataSampleDelay>1</asynchDataSampleDelay>"
				+ "<gpios><gpio><class>com.welmevio.os.io.LinuxBasedGPIOManagement$Gpio</class><number>2</number><block>1</block><line>28</line>"
				+ "<outDirection>false</outDirection></gpio></gpios></SYSFS_GPIO></aliases>").getBytes(StandardCharsets.UTF_8));
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());
		BlockingQueue<EventBase> got = new ArrayBlockingQueue<EventBase>(10);
		AdvanNetManager.getGlobal().getEventManagement().addListener(got::add, DeviceEvent.EventType.GPI);

		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", LinuxBasedMCU.class.getName());
		conf.put("gpioType", "SYSFS_GPIO");
		conf.put("dateCommand", "date -R");
		LinuxBasedMCU mcu = (LinuxBasedMCU) ClassFactoryManager.getGlobal().getInstance(conf);
		byte[] gate = "gate".getBytes(StandardCharsets.US_ASCII);
		mcu.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> m.getName().equals("getDeviceID") ? new DefaultDeviceID(gate, 0, gate.length) : null));
		assertTrue(mcu.init());

		Files.write(new File(gpio60, "value").toPath(), "1".getBytes(StandardCharsets.US_ASCII));
		GPIEvent e = (GPIEvent) got.poll(20, TimeUnit.SECONDS);
		assertEquals("gate", e.getDeviceId());
		assertEquals(2, e.getLine());
		assertTrue(e.isLowToHigh());
	}
}
