/*
 * Builds device shop@80 in AdvanTrackAssetLocationReadMode from DeviceSupportTest's configuration
 * and listens for TAG_ADDED events from that device. It runs one inventory, waits a little over 5
 * s and runs another. No tag is added after the first cycle, and one is expected within 5 s of the
 * second.
 */
package com.welmevio.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.TagEventX;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ApplicationName;
import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** Dynamic inventory: a tag read in two read cycles is added to the location. */
public class AdvanTrackAssetLocationReadModeTest {

	@SuppressWarnings("unchecked")
	@Test(timeout = 30000)
	public void tagReadInTwoCyclesIsAdded() throws Exception {
		ApplicationName.setAppDeployDir("deploy/conf");
		Map<String, Object> conf = DeviceSupportTest.deviceConf("shop@80", AdvanTrackAssetLocationReadMode.class.getName());
		((Map<String, Object>) conf.get("reader")).put("changeEPCPeriod", "600000");
		Device d = (Device) ClassFactoryManager.getGlobal().getInstance(conf);
		BlockingQueue<TagEventX> added = new ArrayBlockingQueue<TagEventX>(1000);
		// The event management is global, so only TagEventX events of shop@80 are kept; offer
		// drops events once 1000 are queued instead of blocking the sender.
		EventListener l = e -> {
			if (e instanceof TagEventX && "shop@80".equals(((TagEventX) e).getDeviceId())) added.offer((TagEventX) e);
		};
		AdvanNetManager.getGlobal().getEventManagement().addListener(l, DeviceEvent.EventType.TAG_ADDED);
		d.start();
		try {
			EnumSet<DeviceController.ReadOptions> opts = EnumSet.noneOf(DeviceController.ReadOptions.class);
			d.inventoryX(opts);
			// One cycle alone adds no tag.
			assertEquals(0, added.size());
			// a read counts once every 5 s
			Thread.sleep(5200);
			d.inventoryX(opts);
			assertNotNull(added.poll(5, TimeUnit.SECONDS));
		} finally {
			// The device is stopped and the listener removed even on failure, so later tests don't
			// receive this test's events.
			d.stop();
			AdvanNetManager.getGlobal().getEventManagement().removeListener(l);
		}
	}
}
