/*
 * Stops forwarding during configured off periods. onInit parses each "from"/"to" pair in HH:mm:ss
 * format into a TimeRange. process forwards the inventory to the slave unless the current Date
 * falls inside any range according to TimeRange.isInRangeIncluding. Inside a range, the inventory
 * is dropped and the caller sleeps sleepInOffPeriod seconds.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.date.TimeRange;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * The <code>OnOffInventoryProcessor</code> class.
 *
 */
public class OnOffInventoryProcessor extends SlaveInventoryProcessor {

    private static ClassLog log = ClassLogFactory.getLog("OnOffController");

    private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    private Set<TimeRange> offPeriods = new HashSet<TimeRange>();

    // in seconds
    private long sleepInOffPeriod;

    @SuppressWarnings("unchecked")
    @Override
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        sleepInOffPeriod = ch.getLong("sleepInOffPeriod", 60);

        List<Map> l = ch.getList("offPeriods", "offPeriod");
        DateFormat df = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
        // An entry whose times fail to parse is logged and skipped, and the other ranges still
        // load.
        for (Map m : l) {
            try {
                Date from = df.parse((String) m.get("from"));
                Date to = df.parse((String) m.get("to"));

                offPeriods.add(new TimeRange(from, to));
            } catch (ParseException e) {
                log.error("onInit() error parsing off period", e);
            }
        }
    }

    @Override
    public void process(Inventory inv) throws Exception {
        // The first matching range in isOffRange decides the result. Overlapping ranges act as
        // their union.
        if (!isOffRange(new Date())) {
            slave.process(inv);
        } else {
            try {
                log.info("executeCycle() off period. Waiting...");
                // Example: the default of 60 sleeps 60000 ms. The inventory is not passed on, and
                // an interrupt during the sleep is printed and swallowed.
                Thread.sleep(sleepInOffPeriod * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isOffRange(Date date) {
        for (TimeRange tr : offPeriods) {
            if (tr.isInRangeIncluding(date)) {
                return true;
            }
        }
        return false;
    }
}
