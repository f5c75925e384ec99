/*
 * Drives a polling device controller. On each run cycle it reads every device group synchronously,
 * adds the inventories that asynchronous devices have pushed, and sends the consolidated results
 * to inventory processing. Asynchronous inventories arrive through notify(DeviceEvent), which
 * stores them in an expiring cache. readAll then includes whichever entries are still valid on its
 * next pass. onInit loads the wait time, cycle limit, cache lifetime, cache and groups that run,
 * readAll and notify rely on.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.util.InventoryUtil;

import java.util.Collection;
import java.util.Set;

import net.ihg.util.CacheUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectCache;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class SynchDeviceController extends DeviceControllerSupport implements DeviceListener {
	private static ClassLog log = ClassLogFactory.getLog("SynchDeviceController");

	/*
	 * Configuration variables.
	 */
	private long cycleWaitTime = 100;
	private boolean disableSynchDevices = false;
	private boolean disableAsynchDevices = false;

	/*
	 * State variables.
	 */
	private ObjectCache asynchCache;
	/**
	 * Lifetime in milliseconds given to each pushed inventory in asynchCache, 30000 by default, so
	 * an inventory is merged into readAll passes for about 30 seconds after it arrives.
	 */
	private long asynchTTL;
	private Object readingLock = new Object();

	@Override
	public void onInit() {
		super.onInit();
		// Getting configuration info.
		ConfigurationHelper ch = getConfigurationHelper();
		cycleWaitTime = ch.getLong("cycleWaitTime", 200);
		// A cycles value of zero or below, including the default -1, leaves run with no cycle
		// limit, because run only stops when cycles is positive.
		cycles = ch.getInt("cycles", -1);
		disableSynchDevices = ch.getBoolean("disableSynchDevices", false);
		disableAsynchDevices = ch.getBoolean("disableAsynchDevices", false);
		asynchTTL = ch.getLong("asynchTTL", 30000L);
		// Without a configured cache, notify discards pushed inventories, so asynchronous devices
		// add nothing to the read results.
		asynchCache = (ObjectCache) ch.getObject("asynchCache");
		if (asynchCache == null) {
			log.info("Ignoring asynch devices. Make sure to define asynch cache to handle asynch devices.");
		}
		initGroups(ch);
	}

	@Override
	public void start() {
		for (Device d : this.getDevices()) {
			// Every configured device is registered before the support class's own start logic
			// runs, so the devices are in place when cycles begin.
			addDeviceReal(d, true);
		}
		super.start();
	}

	@Override
	protected DeviceListener getListener() {
		// Returning this makes the controller itself the listener handed out by the support class,
		// so device events reach the notify methods below.
		return this;
	}

	/**
	 * Runs one read cycle over all devices, then waits cycleWaitTime ms.
	 */
	@Override
	public void run() throws Exception {
		// Checking if it should keep going.
		if (cycles > 0 && cycleCounter > cycles) {
			// For example, with cycles set to 3, the controller stops on the first call after
			// cycleCounter has gone past 3.
			stop();
			return;
		}
		long t = 0;
		if (debugPerf) {
			t = System.currentTimeMillis();
		}
		readAll();
		if (debugPerf) {
			log.info("run() [performance] readAll time: " + (System.currentTimeMillis() - t) + " ms.");
		}
		if (cycleWaitTime > 0) {
			try {
				Thread.sleep(cycleWaitTime);
			} catch (InterruptedException e) {
				// Stopping if the wait was interrupted.
				log.info("run() forcing stop?");
				// An interrupt during the pause is treated as a stop request, and cycleCounter is
				// not advanced for this cycle.
				stop();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cycleCounter++;
	}

	@Override
	public Inventory read(Device device, Set<DeviceController.ReadOptions> ctx) throws Exception {
		return super.read(device, ctx);
	}

	@Override
	public Collection<Inventory> readAll() throws Exception {
		// The synchronous results are taken as a mutable collection, and the cached asynchronous
		// inventories are appended to it.
		Collection<Inventory> col = readAllFromGroupsUnfiltered(this.groups);
		Collection<Object> values = CacheUtil.getValidValues(this.asynchCache);
		for (Object l : values) {
			col.add((Inventory) l);
		}
		// The combined inventories are regrouped by device and then merged, so synchronous and
		// cached results for the same device are combined before processing.
		Collection<Inventory> consolidated = InventoryUtil.consolidate(InventoryUtil.breakDownByDevice(col).values());
		for (Inventory i : consolidated) {
			processInventory(i, true);
		}
		return consolidated;
	}

	@Override
	public void notify(ReadEvent data) {
		log.warn("Unknown condition reached. Please contact support@vendor.example");
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public void notify(Collection<ReadEvent> data) {
		log.warn("Unknown condition reached. Please contact support@vendor.example");
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public void notify(DeviceEvent event) {
		if (event instanceof InventoryEvent) {
			if (this.asynchCache != null) {
				// Each inventory is stored under its event object with asynchTTL as its lifetime,
				// and after that it no longer counts as a valid cache value.
				this.asynchCache.put(event, ((InventoryEvent) event).getInventory(), this.asynchTTL);
			}
		} else {
			log.warn("notify() received event: " + event);
		}
	}

}
