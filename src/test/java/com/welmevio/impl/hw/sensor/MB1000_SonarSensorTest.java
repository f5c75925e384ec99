package com.welmevio.impl.hw.sensor;

import static org.junit.Assert.assertEquals;

import com.welmevio.advannet.impl.io.AdvanNetSensorHandlerListener;
import com.welmevio.comm.Pty;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.Sensor;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.HysteresisEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A sonar of the host (ios/io of the OS management) on a serial port: its readings in cm cross the
 * hysteresis of its listener and reach the agent as SENSOR events.
 */
public class MB1000_SonarSensorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Pty pty = new Pty();

	/** The raw reading the sonar sends, 'R' ddd CR, every 50 ms. */
	private volatile int raw = 50;

	@After
	public void close() {
		pty.close();
	}

	@Test(timeout = 30000)
	public void readingsCrossingTheHysteresisBecomeSensorEvents() throws Exception {
		pty.serve(() -> {
			pty.write(String.format("R%03d\r", raw).getBytes(StandardCharsets.US_ASCII));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		File meta = tmp.newFolder("META-INF");
		Files.write(new File(meta, "aliases.xml").toPath(), ("<aliases><OS_MANAGEMENT><class>com.welmevio.os.linux.LinuxOSManagement</class>"
				+ "<sensorListeners><sensorListener><class>" + AdvanNetSensorHandlerListener.class.getName() + "</class><id>sonar</id><handlerType>"
				+ Sensor.class.getName() + "</handlerType><deviceID>dock</deviceID></sensorListener></sensorListeners>"
				+ "<ios><io><class>" + MB1000_SonarSensor.class.getName() + "</class><handlerType>" + Sensor.class.getName() + "</handlerType><id>sonar</id>"
				+ "<port>" + pty.path + "</port><startOnBoot>true</startOnBoot><sensor><id>distance</id><type>SENSOR_DISTANCE</type></sensor><hysteresis><hysType>NEAR</hysType></hysteresis></io></ios>"
				+ "</OS_MANAGEMENT><NEAR><class>com.welmevio.framework.impl.hw.ThresholdHysteresis</class><low>200</low><high>300</high></NEAR></aliases>")
				.getBytes(StandardCharsets.UTF_8));
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());
		BlockingQueue<EventBase> got = new ArrayBlockingQueue<EventBase>(10);
		AdvanNetManager.getGlobal().getEventManagement().addListener(got::add, DeviceEvent.EventType.SENSOR);
		MB1000_SonarSensor sonar = (MB1000_SonarSensor) OSManager.getGlobal().getOSManagement().getHandlers(Sensor.class).get("sonar");

		// 50 is 167 cm: below the range; 100 is 334 cm: into it; 20 is 67 cm: out again
		while (sonar.getMeasure() != 50f) {
			Thread.sleep(50);
		}
		raw = 100;
		HysteresisEvent e = (HysteresisEvent) got.poll(10, TimeUnit.SECONDS);
		assertEquals(Hysteresis.State.IN_RANGE, e.getState());
		assertEquals("dock", e.getDeviceId());
		raw = 20;
		assertEquals(Hysteresis.State.OUT_OF_RANGE, ((HysteresisEvent) got.poll(10, TimeUnit.SECONDS)).getState());

		// stopped, then started again as its trigger does: it goes on reading (a read under way
		// at the stop may still give the first value, not the second)
		sonar.stop();
		sonar.init();
		sonar.start();
		for (int r : new int[] {30, 40}) {
			raw = r;
			while (sonar.getMeasure() != r) {
				Thread.sleep(50);
			}
		}
	}
}
