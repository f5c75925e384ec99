/*
 * Implements an automatic read mode that hands every read operation to one of several configured
 * read modes, called the slave. The slave is the SEQUENTIAL option when the device has
 * multiplexers and the AUTONOMOUS option otherwise. If the wanted option is missing, the first
 * option the map yields is used instead. Options come from configuration in onInit or from an XML
 * map in fromXMap. setDevice and resetStatus choose the slave, and start, stop, stopReader,
 * isAsynch, readAllX and getEffectiveMode all forward to it, so a slave must be chosen before they
 * are called.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.RFIDOperationMode;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDDeviceCallback;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.util.DeviceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class AutoReadMode extends RFIDReadModeSupport {
    /**
     * Keyed by each option's own operation mode, so a later option reporting the same mode
     * replaces the earlier one.
     */
    private Map<RFIDOperationMode, RFIDReadMode> options;
    private RFIDReadMode slave;

    public AutoReadMode() {
        super(RFIDOperationMode.AUTO);
        options = new HashMap<RFIDOperationMode, RFIDReadMode>();
    }

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Each list entry is a map from which the class factory builds one read mode instance.
        List<Map> l = ch.getList("options", "option");
        if (l != null && l.size() > 0) {
            RFIDReadMode mode;
            for (Map m : l) {
                try {
                    mode = (RFIDReadMode) ClassFactoryManager.getGlobal()
                            .getInstance(m);
                    options.put(mode.getMode(), mode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resetStatus() {
        super.resetStatus();
        selectReadMode();
    }

    /**
     * Picks the slave from the options. When options is empty, slave keeps its previous value,
     * which may still be null. The fallback takes HashMap iteration order, which is unspecified,
     * so with several options any one of them may be chosen.
     */
    private void selectReadMode() {

        // Revisar, tiene muxs?
        if (DeviceUtil.haveMuxs(device)) {
            boolean found = false;
            for (RFIDReadMode mode : options.values()) {
                if (RFIDOperationMode.SEQUENTIAL.equals(mode.getMode())) {
                    slave = mode;
                    found = true;
                    break;
                }
            }

            if (!found) {
                log.warn(RFIDOperationMode.SEQUENTIAL + " not configured.");
                if (options.size() > 0) {
                    slave = options.values().iterator().next();
                }
            }
        } else {
            boolean found = false;
            for (RFIDReadMode mode : options.values()) {
                if (RFIDOperationMode.AUTONOMOUS.equals(mode.getMode())) {
                    slave = mode;
                    found = true;
                    break;
                }
            }

            if (!found) {
                log.warn(RFIDOperationMode.AUTONOMOUS + " not configured.");
                if (options.size() > 0) {
                    slave = options.values().iterator().next();
                }
            }
        }

    }

    public void setDevice(Device d) {
        super.setDevice(d);
        // The device is passed to every option before selection because selection reads the
        // device's multiplexer setup.
        for (RFIDReadMode mode : options.values()) {
            mode.setDevice(d);
        }
        selectReadMode();
    }

    public RFIDOperationMode getEffectiveMode() {
        return slave.getMode();
    }

    @Override
    public void start() throws DeviceException {
        try {
            // A failed compatibility check is logged, not rethrown. The slave chosen by the new
            // selection is checked again before it is started.
            slave.isCompatible();
        } catch (DeviceException e) {
            log.error("Error checking compatibility: " + e.getMessage());
            // Algo fallo en mi modo, debo recalcular mi mejor modo
            selectReadMode();
            // This second check is not caught, so a failure here propagates out of start and the
            // slave is not started.
            slave.isCompatible();
        }
        slave.start();

        // No hago nada en particular para mi modo
    }

    @Override
    public synchronized void stop() {
        // the slave started the reading, and stops it with its own state
        slave.stop();
    }

    @Override
    public void callback(RFIDDeviceCallback.Event event) {

    }

    @Override
    public void flushBuffers() {
    }

    /**
     * Compatibility is checked on the slave in start, not on this mode.
     */
    public void isCompatible() throws DeviceException {
    }

    public void stopReader(RFIDReader reader) throws Exception {
        slave.stopReader(reader);
    }

    @Override
    public boolean isAsynch() {
        return slave.isAsynch();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void handleRead(RFIDReader reader, TagDataX data) {

    }

    @Override
    public void readAllX(List<TagDataX> tags, Set<DeviceController.ReadOptions> options)
                                                                       throws Exception {
        // The options parameter shadows the field and is passed through unchanged.
        slave.readAllX(tags, options);
    }
    
    @Override
    public Map toXMap() {
        Map m = super.toXMap();
        // Written under the same key that fromXMap reads back.
        XMLMarshallableUtil.setMapOfMarshallables(m, "options", options);
        return m;
    }
    
    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        // Replaces the whole map without passing the device to the new options or choosing a
        // slave; setDevice or resetStatus must run afterwards.
        options = XMLMarshallableUtil.getMapOfMarshallables(m, "options");
        init();
    }

}
