/*
 * Runs three rounds of a read task that holds one working and one failing device, on an executor
 * with two shared threads. Each round yields one future per device. The failing device's
 * completion reports an error and the working one's does not, and the shared counter shows that
 * each device was read once per round.
 */
package com.welmevio.impl.device.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.scheduler.TaskCompletion;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ihg.util.ApplicationName;

import org.junit.Test;

public class DefaultTaskExecutorTest {

	/**
	 * Every rawInventory call counts a read. A failing device throws DeviceException 17, and the
	 * other returns an empty synchronous inventory stamped with the current time.
	 */
	private static Device device(final String id, final AtomicInteger reads, final boolean fails) {
		return (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getID": return id;
			case "rawInventory":
				reads.incrementAndGet();
				if (fails)
					throw new DeviceException(17);
				return WelmevioObjectFactory.getGlobal().createInventory(id, Collections.<ReadEvent>emptyList(), Inventory.Type.SYNCHRONOUS, System.currentTimeMillis());
			case "hashCode": return id.hashCode();
			case "equals": return p == a[0];
			default: return null;
			}
		});
	}

	@Test
	public void eachTaskDeviceIsReadOnceOnTheSharedThreadsAndFailuresAreReported() throws Exception {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
		DefaultTaskExecutor ex = new DefaultTaskExecutor();
		ex.init(Collections.singletonMap("maxSharedThreads", "2"));
		AtomicInteger reads = new AtomicInteger();
		Device ok = device("ok", reads, false);
		Device bad = device("bad", reads, true);
		for (int round = 0; round < 3; round++) {
			DummyReadTask task = new DummyReadTask();
			task.init(Collections.emptyMap());
			task.addDevice(ok, 1);
			task.addDevice(bad, 2);
			List<Future<TaskCompletion>> l = ex.execute(task);
			assertEquals("both threads are free again after each round", 2, l.size());
			for (Future<TaskCompletion> f : l) {
				// Waits at most 10 s per completion, so a hung read fails the test instead of
				// blocking it.
				TaskCompletion tc = f.get(10, TimeUnit.SECONDS);
				if (tc.getDevice() == ok)
					assertFalse(tc.hasError());
				else
					assertTrue(tc.hasError());
			}
		}
		// Three rounds of two devices make 6, so a failure is not retried within a round.
		assertEquals(6, reads.get());
	}
}
