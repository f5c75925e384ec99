/*
 * Writes an aliases.xml into a temporary deploy dir that defines sensor s1 as FakeSensor with a
 * LEVEL threshold hysteresis from 20 to 80. The same file registers AdvanNetSensorHandlerListener
 * on s1 for device "door". After the application's deploy dir is pointed there, the global
 * managers are fetched, and the handler s1 they return is cast to FakeSensor. The test subscribes
 * a queue to SENSOR events, feeds measures through the fake sensor and reads the queued
 * HysteresisEvents.
 */
package com.welmevio.advannet.impl.io;

import static org.junit.Assert.assertEquals;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.impl.hw.sensor.SensorSupport;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvanNetSensorHandlerListenerTest {

	/** A sensor of the host whose measures the test gives. */
	public static class FakeSensor extends SensorSupport {
		public void init() {
		}

		public void start() {
		}

		public void stop() {
		}

		/**
		 * Pushes a value to the listeners registered through SensorSupport, as a real reading
		 * would.
		 */
		void measure(float value) {
			notifyListeners(value);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sensor s1 crossing the high and then the low threshold queues SENSOR HysteresisEvents for device "door". */
	@Test
	public void thresholdCrossingQueuesAHysteresisEvent() throws Exception {
		File meta = tmp.newFolder("META-INF");
		String sensor = "<class>" + FakeSensor.class.getName() + "</class><handlerType>" + Sensor.class.getName() + "</handlerType><id>s1</id>";
		Files.write(new File(meta, "aliases.xml").toPath(), ("<aliases><OS_MANAGEMENT><class>com.welmevio.os.linux.LinuxOSManagement</class>"
				+ "<sensorListeners><sensorListener><class>" + AdvanNetSensorHandlerListener.class.getName() + "</class><id>s1</id><handlerType>"
				+ Sensor.class.getName() + "</handlerType><deviceID>door</deviceID></sensorListener></sensorListeners>"
				+ "<ios><io>" + sensor + "<sensor><id>level</id><type>SENSOR_VOLTAGE</type></sensor><hysteresis><hysType>LEVEL</hysType></hysteresis></io></ios>"
				+ "</OS_MANAGEMENT><LEVEL><class>com.welmevio.framework.impl.hw.ThresholdHysteresis</class><low>20</low><high>80</high></LEVEL></aliases>")
				.getBytes(StandardCharsets.UTF_8));
		// Set before the managers below are fetched, so that they find the aliases.xml just
		// written.
		ApplicationName.setAppDeployDir(tmp.getRoot().getAbsolutePath());

		// A capacity of 10 is ample for the two events expected; add throws if the queue is full.
		final BlockingQueue<EventBase> got = new ArrayBlockingQueue<EventBase>(10);
		AdvanNetManager.getGlobal().getEventManagement().addListener(got::add, DeviceEvent.EventType.SENSOR);
		FakeSensor s = (FakeSensor) OSManager.getGlobal().getOSManagement().getHandlers(Sensor.class).get("s1");
		// 50 lies between low 20 and high 80, so nothing is crossed yet; 90 passes the high 80,
		// which yields the IN_RANGE event polled next.
		s.measure(50);
		s.measure(90);
		HysteresisEvent e = (HysteresisEvent) got.poll(5, TimeUnit.SECONDS);
		assertEquals(Hysteresis.State.IN_RANGE, e.getState());
		assertEquals("door", e.getDeviceId());
		assertEquals(80f, e.getHysteresis().getHighLevel(), 0f);
		// 50 stays inside the band, then 10 falls below the low 20, which gives the single
		// OUT_OF_RANGE event.
		s.measure(50);
		s.measure(10);
		assertEquals(Hysteresis.State.OUT_OF_RANGE, ((HysteresisEvent) got.poll(5, TimeUnit.SECONDS)).getState());
		// No third event may arrive within 200 ms, so the measures of 50 inside the band must
		// queue nothing.
		assertEquals(null, got.poll(200, TimeUnit.MILLISECONDS));
	}
}
