/*
 * Tracks which tags are present. Each EPC seen in an inventory is put in a TTL cache with a
 * lifetime of detectPeriod (default 3000). On an EPC's first sighting, "[IN]" is logged and the
 * EPC is added to keys. A background RefreshThread wakes every refreshPeriod ms, logs "[OUT]" and
 * drops every key whose cache entry has expired. keys is shared between the caller's thread and
 * the refresh thread, and both lock on it. Only the asynchronous process path is supported.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectCache;
import net.ihg.util.cache.ObjectCacheManager;

/**
 * The <code>InteractionInventoryProcessor</code> class.
 *
 */
public class InteractionInventoryProcessor extends SlaveInventoryProcessor {
    private List<String> expectedTags = new ArrayList<String>();

    private boolean asynch;

    private long lastPrinted = -1;

    private Set<String> allTags = new HashSet<String>();
    private ObjectCache<String, String> cache;

    private Collection<String> keys = new HashSet<String>();

    private int detectPeriod;
    private int refreshPeriod;

    private RefreshThread thread;

    @Override
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        // The cache is created once per init. It is the only record of how recently a tag was
        // seen, because keys only marks which tags are currently known as present.
        cache = ObjectCacheManager.getNew("STATS", "STATS");
        detectPeriod = ch.getInt("detectPeriod", 3000);
        refreshPeriod = ch.getInt("refreshPeriod", 50);
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
        throw new RuntimeException("SYNCH_MODE_NOT_SUPPORTED");
    }

    @Override
    public void process(Inventory inv) throws Exception {
        if (!enabled) {
            if (slave != null) {
                slave.process(inv);
                return;
            }
            return;
        }

        // The refresh thread is created lazily on the first enabled call, so a processor that is
        // never fed inventories starts no thread.
        if (thread == null) {
            thread = new RefreshThread();
            thread.start();
        }
        for (ReadEvent re : inv.getItems().values()) {
            String epc = re.getEPC();
            synchronized (keys) {
                // The expiry check and the TTL extension run under the keys lock, which the
                // refresh thread also holds when it checks. Expiry therefore cannot be observed
                // between the check and the re-put.
                if (cache.get(epc) == null) {
                    log.info("[IN] EPC: " + epc);
                    keys.add(epc);
                }
                // we extend TTL
                cache.put(epc, epc, detectPeriod);
            }
        }

        if (slave != null) {
            slave.process(inv);
        }

    }

    private class RefreshThread extends Thread {
        private boolean shutdown;

        public void run() {
            // The loop ends when shutdown is set or when an interrupt arrives during the sleep.
            // shutdown() does both, so the thread wakes promptly instead of finishing a full
            // refreshPeriod.
            while (!shutdown) {
                synchronized (keys) {
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String epc = it.next();
                        if (cache.get(epc) == null) {
                            log.info("[OUT] EPC: " + epc);
                            it.remove();
                        }
                    }
                }
                // wait before the next check
                try {
                    Thread.sleep(refreshPeriod);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };

    @Override
    public synchronized void shutdown() {
        // Stops the refresh thread, then shuts down the slave chain. super.stop clears the running
        // flag used by the start loop.
        if (thread != null) {
            thread.shutdown = true;
            thread.interrupt();
        }
        if (slave != null) {
            slave.shutdown();
        }
        super.stop();
    }
}
