/*
 * Holds a virtual zone made of an id, a device id and a set of antennas, filled either from
 * configuration in onInit or from a map in fromXMap. Both paths read the device id before parsing
 * the antenna list, because each parsed antenna is created with the current device id. The
 * containsAntenna overloads then test membership at three levels of strictness: by AntennaUtil
 * equivalence, by ports only, or by device id plus ports.
 */
package com.welmevio.impl.zone;

import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.zone.VirtualZone;
import com.welmevio.spec.zone.VirtualZoneSetter;
import com.welmevio.util.AntennaUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

/** Simple implementation of a virtual zone. */
public class DefaultVirtualZone extends InitializableBase implements VirtualZone, VirtualZoneSetter, XMLMarshallable {
    /**
     * Rebuilt on every parse; getAntennas returns this same set, so changes a caller makes to it
     * show up in the zone.
     */
    private Set<Antenna> antennas = new HashSet<>();

    private String id;
    private String deviceId;

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        id = ch.getString("id");
        // Read before the antennas because parseAntennas stamps each antenna with this value; it
        // defaults to an empty string here, but fromXMap applies no such default.
        deviceId = ch.getString("deviceId", "");
        String tmp = ch.getString("antennas");
        parseAntennas(tmp);
    }

    /** Parses a ';' separated list of antennas, each given as port[-mux1[-mux2]]. */
    private void parseAntennas(String tmp) {
        // Clearing first makes a second onInit or fromXMap replace the antennas instead of adding
        // to them; a void string leaves the zone empty.
        antennas.clear();
        if (!ObjectHelper.isVoid(tmp)) {
            for (String s : StringUtil.toSet(tmp, ";")) {
                try {
                    // For example "3-1" gives port 3, mux1 1 and mux2 0, and parts after the third
                    // are ignored; an entry such as "x-1" fails in parseInt and is skipped while
                    // the other entries still load.
                    String[] ss = s.split("-");
                    int port = Integer.parseInt(ss[0]);
                    int mux1 = 0;
                    int mux2 = 0;
                    if (ss.length > 1) {
                        mux1 = Integer.parseInt(ss[1]);
                    }
                    if (ss.length > 2) {
                        mux2 = Integer.parseInt(ss[2]);
                    }
                    antennas.add(WelmevioObjectFactory.getGlobal().createAntenna(port, mux1, mux2, deviceId, 0, null, null));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getId() {
        return id; 
    }

    public String getDeviceId() {
        return deviceId; 
    }

    public Set<Antenna> getAntennas() {
        return antennas; 
    }

    public boolean containsAntenna(Antenna antenna) {
        for (Antenna an : antennas) {
            if (AntennaUtil.isEquivalent(an, antenna)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsAntenna(int reader, int mux1, int mux2) {
        for (Antenna an : antennas) {
            // The device id is not compared, so an antenna on the same ports of any device
            // matches.
            if ((an.getReaderPort() == reader) && (an.getMuxPort() == mux1) && (an.getMuxPort2() == mux2)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsAntenna(String deviceId, int reader, int mux1, int mux2) {
        for (Antenna an : antennas) {
            // Objects.equals lets a null device id match an antenna whose controller id is also
            // null.
            if (Objects.equals(an.getControllerId(), deviceId) && (an.getReaderPort() == reader) && (an.getMuxPort() == mux1) && (an.getMuxPort2() == mux2)) {
                return true;
            }
        }
        return false;
    }

    public Map toXMap() {
        return null;
    }

    public void fromXMap(Map map) throws InvalidFormatException {
        id = XMLMarshallableUtil.getString(map, "id");
        deviceId = XMLMarshallableUtil.getString(map, "deviceId");
        parseAntennas(XMLMarshallableUtil.getString(map, "antennas"));
    }

    public void addHiddenAttribute(String att) {}

    public void addHiddenAttributes(Collection<String> atts) {}

    public String toString() {
        return "Zone{" + id + ",antennas=[" + antennas + "]}";
    }

    /**
     * Antennas already parsed keep the device id they were created with; only a later parse uses
     * the new value.
     */
    public void setDeviceId(String id) {
        this.deviceId = id; 
    }
}
