/*
 * Keeps a registry of readers keyed by IP address and a record of which reader addresses each
 * callback subscribed to, and builds readers, events and antenna ports. Registry methods are
 * synchronized on the instance; the subscription map is not. createReader only builds a reader, so
 * addReader must follow for it to be found by getReaderForIP.
 */
package com.welmevio.reader.impl;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.impl.model.DefaultAntenna;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.AntennaConf;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.log.Log;

public class DefaultRFIDReaderManagement implements RFIDReaderManagement {
    
    private static ClassLog log = ClassLogFactory.getLog("RFIDReaderManagement");
    
    private Map<String, RFIDReader> readers = new HashMap<String, RFIDReader>();
    /**
     * Callback to its subscribed addresses; the same address may appear more than once, and the
     * instance lock used for readers does not guard this map.
     */
    private Map<RFIDDeviceCallback, List<String>> subscribers = new HashMap<RFIDDeviceCallback, List<String>>();
    
    /**
     * Instantiates readerClass through the global ClassFactoryManager and sets its address; the
     * reader is not put into the registry.
     */
    public RFIDReader createReader(String ip, String readerClass) {
        RFIDReader reader = (RFIDReader) ClassFactoryManager.getGlobal().getInstance(readerClass);
        reader.setIP(ip);
        return reader;
    }
    
    public synchronized void addReader(String ip, RFIDReader reader) {
        addReader(ip, reader, true);
    }
    
    /**
     * A null reader or blank address is ignored. For an address already present, force true
     * replaces the old reader and logs a warning, while force false keeps the old one silently;
     * the two-argument form passes true.
     */
    public synchronized void addReader(String ip, RFIDReader reader, boolean force) {
        if (reader == null || StringUtil.isBlank(ip)) return;
        
        if (readers.containsKey(ip)) {
            if (force) {
                Log.warn("RFIDReaderManagement.addReader() replacing reader with IP: " + reader.getIP());
                readers.put(ip, reader);
            }
        } else {
            readers.put(ip, reader);
        }
    }
    
    public synchronized RFIDReader getReaderForIP(String ip) {
        return readers.get(ip);
    }
    
    public synchronized Iterator<String> getReadersIPs() {
        // A copy of the addresses, so a reader added while iterating does not disturb it.
        return new ArrayList<String>(readers.keySet()).iterator();
    }

    /**
     * Only records the address for the callback; nothing here registers the callback on the reader
     * itself. Adding the same address twice stores it twice.
     */
    public void subscribeToReader(String ip, RFIDDeviceCallback callback) {
        if (StringUtil.isBlank(ip)) {
            Log.warn("RFIDReaderManagement.subscribeToReader invalid parameters");
            return;
        }

        List<String> list = subscribers.get(callback);
        if (list == null){
            list = new ArrayList<String>();
            subscribers.put(callback, list);
        }
        list.add(ip);
    }

    public void unsubscribeToReader(String ip, RFIDDeviceCallback callback) {
        List<String> list = subscribers.get(callback);
        if (list == null) return;
        // Removes every occurrence; i-- re-examines the index after the list shifts. Example: [a,
        // b, a] with ip a removes index 0, rechecks index 0 (b), then removes the a now at index
        // 1, leaving [b].
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (s.equals(ip)) list.remove(i--);
        }
    }
    
    public RFIDDeviceCallback.Event createEvent(RFIDDeviceCallback.Event.EventType type, List<TagDataX> reads) {
        return new DefaultEvent(type, reads);
    }
    
    /**
     * Wraps the tag in a new one-element list, so containsReads is true for the event even when
     * the tag is null.
     */
    public RFIDDeviceCallback.Event createEvent(RFIDDeviceCallback.Event.EventType type, TagDataX tag) {
        List<TagDataX> l = new ArrayList<TagDataX>();
        l.add(tag);
        return createEvent(type, l);
    }
    
    public Antenna createPort(Identifiable controller, int readerPort, int muxPort, 
            int muxPort2, int dir, Location loc, AntennaConf conf){
        
        return new DefaultAntenna(controller, readerPort,  muxPort,  
            muxPort2,  dir,  loc,  conf);
    }

}
