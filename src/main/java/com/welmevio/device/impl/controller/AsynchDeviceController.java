package com.welmevio.device.impl.controller;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.InventoryEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.TagDataEngine;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBatchProcessor;
import com.welmevio.util.DeviceUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The controller of devices that read on their own (asynchronous read modes): it starts them as
 * their controller mode says and hands their inventories to the processor chain. These come as
 * inventory events from the devices, and as the reads of the tag data engine, one inventory per
 * device and batch.
 */
public class AsynchDeviceController extends DeviceControllerSupport implements DeviceListener, TagDataXBatchProcessor {

	@Override
	public void start() {
		for (Device d : getDevices()) {
			addDeviceReal(d, true);
		}
		TagDataEngine engine = AdvanNetManager.getGlobal().getTagDataEngine();
		if (engine != null) {
			engine.addBatchConsumer(this);
		}
		super.start();
	}

	/**
	 * The devices read by themselves; each cycle polls the devices the task scheduler has due (the
	 * synchronous read modes), else only waits before the queued starts are retried.
	 */
	@Override
	protected void run() throws Exception {
		if (scheduler == null) {
			Thread.sleep(sleepInterval);
			return;
		}
		executor.execute(scheduler.getNextTask());
		scheduler.waitNextTask();
	}

	@Override
	protected DeviceListener getListener() {
		return this;
	}

	public void notify(DeviceEvent event) {
		if (event instanceof InventoryEvent) {
			try {
				processInventory(((InventoryEvent) event).getInventory(), true);
			} catch (Exception e) {
				log.error("Error processing inventory: " + e.getMessage(), e);
			}
		}
	}

	/** A batch of the engine (an idle tick has no reads). */
	public void process(TagDataX[] tags, int length) {
		Map<Device, List<TagDataX>> reads = new LinkedHashMap<Device, List<TagDataX>>();
		for (int i = 0; i < length; i++) {
			Device d = DeviceUtil.getDeviceByID(tags[i].getDeviceID());
			if (d != null) {
				reads.computeIfAbsent(d, k -> new ArrayList<TagDataX>()).add(tags[i]);
			}
		}
		for (Map.Entry<Device, List<TagDataX>> e : reads.entrySet()) {
			try {
				processInventory(toInventory(e.getKey(), e.getValue(), Inventory.Type.ASYNCHRONOUS), true);
			} catch (Exception ex) {
				log.error("Device[" + e.getKey().getID() + "] error processing inventory: " + ex.getMessage(), ex);
			}
		}
	}
}
