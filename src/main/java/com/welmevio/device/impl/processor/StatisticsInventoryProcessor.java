/*
 * Logs read statistics for each inventory that passes through, then hands the inventory to the
 * slave processor. On the synchronous path, each non-empty batch goes to StatisticsUtil and is
 * compared against an optional expected-tag list, with missing and unexpected EPCs logged. In
 * asynch mode it instead collects distinct EPCs and per-antenna-port read counts across batches.
 * At most once per asynchPeriod it logs those totals plus how many EPCs are still live in a
 * time-limited cache. onInit must run first because it creates that cache in asynch mode and seeds
 * the port counters, and clean resets the accumulated state.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.StatisticsUtil;
import com.welmevio.util.TagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectCache;
import net.ihg.util.SetUtil;
import net.ihg.util.cache.ObjectCacheManager;

public class StatisticsInventoryProcessor extends SlaveInventoryProcessor {

	/**
	 * Filled from expectedTagsFile in onInit; while it stays empty the missing and unexpected
	 * checks in processInternal are skipped.
	 */
	private List<String> expectedTags = new ArrayList<String>();
	
	private boolean asynch;
	
	/**
	 * The value -1 means nothing has been logged yet, so the first asynchronous batch always logs.
	 */
	private long lastPrinted = -1;
	/**
	 * Distinct EPCs seen since init or the last clean; entries never expire, unlike the cache.
	 */
	private Set<String> allTags = new HashSet<String>();
	/**
	 * Maps antenna port to read count; ports 1 to 4 start at zero so they appear in the log even
	 * when unread, and other ports are added on their first read.
	 */
	private Map<Integer, Long> ports = new HashMap<Integer, Long>();
	
	/**
	 * Each EPC is stored with a lifetime of asynchPeriod, so the live entries are the tags read
	 * within roughly the last window.
	 */
	private ObjectCache<String, String> cache;
	
	private int asynchPeriod;
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		this.asynch = ch.getBoolean("asynch", false);
		if (this.asynch) {
			// Created only when asynch is set; processInternalAsynch is only reached in that mode
			// and relies on it.
			this.cache = (ObjectCache<String, String>) ObjectCacheManager.getNew("STATS", "STATS");
			this.asynchPeriod = ch.getInt("asynchPeriod", 3000);
		}
		
		String expectedFile = ch.getString("expectedTagsFile");
		if(expectedFile != null) {
			TagUtil.loadTagList(expectedFile, expectedTags);
		}
		
		// cleanup
		this.ports.put(1, 0l);
		this.ports.put(2, 0l);
		this.ports.put(3, 0l);
		this.ports.put(4, 0l);
	}
	
	@Override
	public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
		if(this.enabled) {
			// synchProcess always takes the synchronous statistics path, even when asynch is
			// configured.
			this.processInternal(new ArrayList<ReadEvent>(inv.getItems().values()));
		}
		
		if(this.slave != null && slavePropagate) {
			// The slave's result is returned only when propagation is requested; otherwise the
			// input inventory comes back unchanged.
			return this.slave.synchProcess(inv, slavePropagate);
		}
		
		return inv;
	}
	
	@Override
	public void process(Inventory inv) throws Exception {
		if(this.enabled) {
			if(this.asynch) {
				this.processInternalAsynch(new ArrayList<ReadEvent>(inv.getItems().values()));
			} else {
				this.processInternal(new ArrayList<ReadEvent>(inv.getItems().values()));
			}
		}
		
		if(this.slave != null) {
			this.slave.process(inv);
		}
	}
	
	
	private void processInternalAsynch(List<ReadEvent> l) {
		for(ReadEvent re : l) {
			this.allTags.add(re.getEPC());
			
			// The empty value is a marker; only the key's presence within the window is counted
			// later.
			this.cache.put(re.getEPC(), "", this.asynchPeriod);
			
			// Each read index of the event adds one to its antenna port, e.g. two reads on port 2
			// and one on port 3 add 2 and 1.
			for(int i=0; i < re.getFirst().getLength(); i++) {
				int port = (Integer)re.getFirst().getDataForId(TagDataValueId.ANTENNA_PORT, i);
				this.ports.put(port, this.ports.containsKey(port) ? this.ports.get(port) + 1 : 1l);
			}
		}
		
		// Throttles logging, e.g. with asynchPeriod 3000 and a last log at t=10000, a batch at
		// 12500 is silent and one at 13001 logs.
		if(this.lastPrinted == -1 || System.currentTimeMillis() - this.lastPrinted > this.asynchPeriod) {
			this.lastPrinted = System.currentTimeMillis();
			
			super.log.info("TOTAL TAGS: " + this.allTags.size() + " ports: " + this.ports);
			
			int counter = 0;
			// Copies the strong and soft key sets into one set, and get() filters out keys whose
			// entries are no longer live.
			Set<String> keys = SetUtil.cloneSet(this.cache.keySet());
			keys.addAll(SetUtil.cloneSet(this.cache.softKeySet()));
			for (String key : keys) {
				if(this.cache.get(key) != null) {
					counter++;
				}
			}
			
			super.log.info("TAGS in last " + this.asynchPeriod + " ms: " + counter);
		}
	}
	
	private void processInternal(List<ReadEvent> l) throws Exception {
		// Empty batches produce neither statistics nor warnings.
		if(l.size() > 0) {
			StatisticsUtil.generateStatistics(l, super.log);
			
			if(this.expectedTags != null && this.expectedTags.size() > 0) {
				// Works on a copy so expectedTags is untouched; what remains is expected but
				// unread, e.g. expected [A,B,C] and read [A,C] leaves [B].
				List<String> tmp = new ArrayList<String>(this.expectedTags);
				for (ReadEvent re : l) {
					tmp.remove(re.getEPC());
				}
				if(tmp.size() > 0) {
					super.log.warn("MISSING: " + tmp.size() + ": " + tmp);
				}
				
				// The list is reused for unexpected EPCs; an unexpected EPC appearing in several
				// events is listed once per event.
				tmp.clear();
				for (ReadEvent re : l) {
					if(!this.expectedTags.contains(re.getEPC())) {
						tmp.add(re.getEPC());
					}
				}
				
				if(tmp.size() > 0) {
					super.log.warn("NOT EXPECTED: " + tmp.size() + ": " + tmp);
				}
			}
		}
	}
	
	/**
	 * Resets counters and the cache but leaves lastPrinted and expectedTags as they are.
	 */
	public void clean() {
		this.allTags.clear();
		
		this.ports.put(1, 0l);
		this.ports.put(2, 0l);
		this.ports.put(3, 0l);
		this.ports.put(4, 0l);
		
		// the cache only exists in asynch mode
		if(this.cache != null) {
			this.cache.clear();
		}
	}
}
