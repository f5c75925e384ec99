/*
 * Drops from each inventory the read events whose tags were already seen within a time-to-live
 * window, tracked in a cache, and passes the reduced inventory to the slave. The TTL is read at
 * init and on every reload notification, and resetStatus empties the cache so every tag passes
 * again.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.ProcessorUtil;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.NotifyReload;
import net.ihg.util.ObjectCache;
import net.ihg.util.cache.ObjectCacheManager;

/**
 * This processor filters the input tag stream: all tags read in a specific time 
 * frame will be removed.
 */
public class TimeFilterInventoryProcessor extends SlaveInventoryProcessor implements NotifyReload {
	protected long tagTTL;
	protected ObjectCache tagCache;
	protected boolean milliSecondsPrecision;

	@Override
	public void onInit() {
		super.onInit();

		this.loadConfig();

		// Created once in onInit; a reload changes only the TTL and keeps the cached tags.
		this.tagCache = ObjectCacheManager.getNew("AGENT_TAG_CACHE", "AGENT_TAG_CACHE");
	}

	@Override
	public void onNotifyReload() {
		this.loadConfig();
	}

	private void loadConfig() {
		ConfigurationHelper ch = getConfigurationHelper();
		this.milliSecondsPrecision = ch.getBoolean("milliSecondsPrecision", false);
		// The value is in seconds unless milliSecondsPrecision is set, so the default 60 becomes
		// 60000 ms, or 60 ms with the flag.
		this.tagTTL = ch.getInt("tagTTL", 60);
		if (!this.milliSecondsPrecision) {
			this.tagTTL *= 1000l;
		}

		if (super.log.isDebugEnabled()) {
			super.log.debug("Filtering tags with a time window of: " + this.tagTTL + " ms.");
		}
	}

	@Override
	public void resetStatus() {
		super.resetStatus();

		this.tagCache.clear();
	}

	@Override
	public void process(Inventory inv) throws Exception {
		// The entries kept by ProcessorUtil, judged against the cache and tagTTL, replace the
		// inventory's items through DeviceUtil before forwarding.
		Inventory i = DeviceUtil.updateInventory(inv, ProcessorUtil.removeCachedEntries(inv.getItems().values(), this.tagCache, this.tagTTL, this.debug));

		this.slave.process(i);
	}
}
