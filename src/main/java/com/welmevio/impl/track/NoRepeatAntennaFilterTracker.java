/*
 * Filters a multi-antenna read event so that a tag seen on one antenna has its reads from other
 * antennas removed while it is still being read on the first. antennaTs remembers, per EPC hex
 * string, the antenna of the first recorded read and the time that entry was last refreshed. Reads
 * on that antenna refresh the time, and reads on another antenna within minTimeWindow ms of it are
 * taken out of the event. Entries older than the window are pruned at most once per refreshPeriod,
 * and update then passes the event on.
 */
package com.welmevio.impl.track;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.util.TagAntennaFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;

public class NoRepeatAntennaFilterTracker extends TagAntennaFilterSupport {
    
    private static class AntennaAndTs {
        int antenna;
        long ts;
        
        AntennaAndTs(int antenna, long ts) {
            this.antenna = antenna;
            this.ts = ts;
        }
    }

    /**
     * Time window in ms during which reads from another antenna are discarded
     */
    private int minTimeWindow;

    /**
     * Minimum ms between pruning passes over antennaTs; pruning runs only from update, not on a
     * timer.
     */
    private int refreshPeriod;
    
    /**
     * Starts at construction, so the first pruning can happen refreshPeriod ms after that.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * Last antenna and timestamp for each EPC
     */
    private Map<String, AntennaAndTs> antennaTs 
        = new HashMap<String, AntennaAndTs>();

    private boolean enabled;

    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = this.getConfigurationHelper();
        minTimeWindow = ch.getInt("minTimeWindow", 5000);
        refreshPeriod = ch.getInt("refreshPeriod", 1000);
        enabled = ch.getBoolean("enabled", true);
    }

    @Override
    public void update(TagAntennaFilter.TagAntennaFilterTrackerEvent event) {
        
        // When disabled, the event passes through untouched and antennaTs is neither read nor
        // updated.
        if (!enabled) {
            notifyListeners(event);
            return;
        }
        
        long now = System.currentTimeMillis();
        
        for (int antenna: event.getEvents().keySet()) {
            RFIDDeviceCallback.Event e = event.getEvents().get(antenna);
            Iterator<TagDataX> it = e.getReadsAsIterator();
            while (it.hasNext()) {
                TagDataX td = it.next();
                String epc = td.getEPC().toHexString();
                
                // The comparison uses the read's own antenna port, not the map key being iterated.
                int port = td.getAntenna();

                AntennaAndTs aat = antennaTs.get(epc);
                if (aat == null) {
                    antennaTs.put(epc, new AntennaAndTs(port, System.currentTimeMillis()));
                } else {
                    if (port == aat.antenna) {
                        // Only reads on the remembered antenna extend its window.
                        aat.ts = now;
                    } else {
                        // A read on another antenna after the window is kept but does not take
                        // over the entry. With a 5000 ms window and antenna 1 last read at 0,
                        // antenna 2 is dropped at 3000 and kept at 6000, while the entry still
                        // names antenna 1 until it is pruned.
                        if (now < aat.ts + minTimeWindow) {

                            if (debug) {
                                log.info("Discarding tag: " + epc);
                            }

                            // discard reads from another antenna inside the time window
                            it.remove();
                        }
                    }
                }
            }
        }

        // remove obsolete elements
        if (now > lastRefreshTime + refreshPeriod) {
            lastRefreshTime = now;
            Iterator<String> it = antennaTs.keySet().iterator();
            while (it.hasNext()) {
                String epc = it.next();
                AntennaAndTs aat = antennaTs.get(epc);
                // Entries idle for more than minTimeWindow are removed, so the next read of that
                // EPC starts a new entry on whichever antenna reads it first.
                if (now > aat.ts + minTimeWindow) {
                    it.remove();
                }
            }
        }

        notifyListeners(event);
    }

    @Override
    public void update(RFIDDeviceCallback.Event events) {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public void update(TagDataX data) {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public void update(Collection<TagDataX> tags) {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public Map toXMap() {
        return null;
    }

    public void fromXMap(Map m) throws InvalidFormatException {
    }

    public void addHiddenAttribute(String att) {
    }

    public void addHiddenAttributes(Collection<String> atts) {
    }
}
