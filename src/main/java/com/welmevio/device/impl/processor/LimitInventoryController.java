/*
 * Throttles forwarding so that inventories reach the slave at most once per waitPeriod seconds. A
 * call that arrives too early sleeps sleepPeriod seconds and then retries itself recursively,
 * which blocks the caller. When "disable" is set, every inventory passes straight through.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;

import java.util.Date;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * The <code>LimitInventoryController</code> class.
 *
 */
public class LimitInventoryController extends SlaveInventoryProcessor {

    private static ClassLog log = ClassLogFactory.getLog("LimitController");

    private long waitPeriod;
    private long sleepPeriod;
    private long lastSent = -1;
    private boolean disable;

    @Override
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        // in seconds
        waitPeriod = ch.getLong("waitPeriod", 60);
        sleepPeriod = ch.getLong("sleepPeriod", 30);
        disable = ch.getBoolean("disable", false);
    }

    @Override
    public void process(Inventory inv) throws Exception {
        if (disable) {
            slave.process(inv);
            return;
        }

        long now = new Date().getTime();
        // Example: waitPeriod 60 and sleepPeriod 30. A call 10 s after the last send sleeps 30 s
        // and retries. At 40 s it sleeps again. At 70 s it sends. Each retry adds a stack frame.
        if (lastSent != -1 && now - lastSent < waitPeriod * 1000) {
            log.info("executeCycle() waiting bedore sending...");
            Thread.sleep(sleepPeriod * 1000);
            process(inv);
            return;
        }
        // The send time is recorded just before forwarding, so a slave that throws still counts as
        // sent.
        lastSent = new Date().getTime();
        slave.process(inv);
    }

}
