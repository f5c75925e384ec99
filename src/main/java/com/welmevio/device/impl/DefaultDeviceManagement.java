/*
 * Keeps the registry of devices known to the system and reacts to discovery events. On a first-hi
 * event each new device is checked for reachability, may be swapped for a statically defined
 * counterpart, gets system and user configuration, and is then registered through
 * addDeviceInternal, which fills lookup maps keyed by ID, DeviceID, MAC and reader IP and rebuilds
 * read-only snapshots. Later hi events only report the device as seen. Bye events stop the device
 * and, when removeOnBy is set, drop it from the maps. Device map updates happen under the devices
 * lock, while notify, the add methods and most lookups are also synchronized on this object.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.conf.ConfManagement;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.device.DeviceManagement;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDReadMode;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.spec.reader.ReaderManager;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.VersionMismatchException;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.log.Log;

public class DefaultDeviceManagement extends InitializableBase implements DeviceManagement, DeviceDiscoveryListener, NetworkDevice.NetworkDeviceListener {

    /**
     * Read once at class load from the global configuration under two keys, defaulting to true,
     * and passed to applyRuntimeDeviceConfig when a user configuration is applied.
     */
    private final static boolean ALLOW_DIFFERENT_CONF_VERSIONS = ConfigurationHelper.getGlobal().getBooleanX("allowDifferentConfVersions",
            "com.welmevio.adcl.allowDifferentConfVersions", true);

    private static ClassLog log = ClassLogFactory.getLog("[DEVICE]");

    /**
     * Keyed by the id argument given to addDeviceInternal; this map also serves as the lock object
     * for every update of the device maps and snapshots.
     */
    private Map<String, Device> devices = new HashMap<String, Device>();

    private Map<DeviceID, Device> devicesIDs = new HashMap<DeviceID, Device>();

    /**
     * Keys are the normalized MAC strings from NetworkUtil.getMacAddress, so a lookup with a byte
     * array finds the entry stored from an equal byte array.
     */
    private Map<String, Device> devicesByMac = new HashMap<String, Device>();

    /**
     * Maps a device ID to its reader IP and is read only by verifyIps to spot two devices sharing
     * one IP.
     */
    private Map<String, String> devicesIps = new HashMap<String, String>();

    /**
     * Each listener has a list rather than a set, so the same ID can be subscribed twice; this map
     * is not guarded by any lock.
     */
    private Map<DeviceListener, List<String>> subscribers = new HashMap<DeviceListener, List<String>>();

    /**
     * Mirrors the keys of devices and is the source for immutableDeviceIds.
     */
    private Set<String> deviceIds = new HashSet<String>();

    /**
     * Read-only copies of the live set and map values. They are rebuilt under the devices lock
     * after every change.
     */
    private Set<String> immutableDeviceIds = Collections.EMPTY_SET;

    /**
     * Returned as is by getDevices, so callers can iterate without holding the lock while updates
     * swap in a new copy.
     */
    private Collection<Device> immutableDevices = Collections.EMPTY_LIST;

    /**
     * False until onInit reads it; decides whether a bye event also removes the device from the
     * maps.
     */
    private boolean removeOnBy;

    public DefaultDeviceManagement() {
    }

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // Read from this instance's configuration with default false.
        removeOnBy = ch.getBoolean("removeOnBy", false);
    }

    /**
     * Dispatches on the event type; a null event is ignored. Because the method is synchronized,
     * events are handled one at a time.
     */
    public synchronized void notify(DeviceDiscoveryListener.DeviceDiscoveryEvent event) throws IOException {
        if (event != null) {
            if (DeviceDiscoveryEvent.Type.FIRST_HI.equals(event.getType())) {
                for (Device d : event.getDevices()) {

                    // Skips a device already registered under its ID, so a repeated first-hi does
                    // not configure it again.
                    if (devices.containsKey(d.getID())) continue;

                    if (d instanceof DeviceSetter) {
                        ((DeviceSetter)d).loadComplete();
                    }

                    // A statically configured device without a reader network device is only
                    // handed to the monitor and is not registered here.
                    if (Device.DeviceConfigMode.STATIC_FILE.equals(d.getConfigMode()) && d.getReaderNetworkDevice() == null) {
                        DeviceManager.getGlobal().getMonitor().trackDevice(d);
                        continue;
                    }

                    // An unreachable device is also handed to the monitor and skipped; no
                    // configuration is applied to it yet.
                    if (!DeviceUtil.isReaderAlive(d, true)) {
                        log.warn("Device[" + d.getID() + "] cannot be reached at IP " + d.getRFReaderIP() + ". It will be added as soon as it is detected.");
                        DeviceManager.getGlobal().getMonitor().trackDevice(d);
                        continue;
                    }

                    // A dynamically discovered device is replaced by the static definition found
                    // for its reader IP. The static one takes over the discovered spec and network
                    // devices, and the rest of the loop works on it.
                    if (Device.DeviceConfigMode.DYNAMIC.equals(d.getConfigMode())) {
                        Device candidate = DeviceManager.getGlobal().getDeviceResolver().getStatic(d.getRFReaderIP(), d);
                        if (candidate != null) {
                            ((DeviceSetter) candidate).setSpec(d.getSpec());
                            ((DeviceSetter) candidate).setNetworkDevice(d.getNetworkDevice());
                            ((DeviceSetter) candidate).setReaderNetworkDevice(d.getReaderNetworkDevice());
                            d = candidate;
                        }
                    }

                    // Applies the system mode for the device's spec unless the device opts out.
                    // With no mode defined the device is still added, only with a warning.
                    if (!DeviceUtil.ignoreSystemConfiguration(d)) {
                        SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(d.getSpec());
                        if (sm == null) {
                            log.warn("Device[" + d.getID() + "@" + d.getRFReaderIP() + "] with spec: " + d.getSpec() + " has no system mode defined.");
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Device[" + d.getID() + "] loading system mode configuration[" + sm.getSource() + "] for spec: " + d.getSpec());
                            }

                            log.info("Device[" + d.getID() + "] loaded device system[" + sm.getID() + "] definition.");
                            // The device mode is set in the configuration runtime before any read
                            // mode is chosen.
                            AdvanNetManager.getGlobal().getConfRuntime().setDeviceMode(d, sm.getDefaultDeviceMode());

                            // Without a static read mode, the default read mode of the default
                            // device mode is applied. A DeviceException is only logged, and the
                            // device is still added.
                            if (!((DeviceSetter)d).hasStaticConf(RFIDReadMode.class)) {
                                RFIDReadMode rfidMode = sm.getDefaultDeviceMode().getDefaultReadMode();
                                rfidMode.setDevice(d);
                                try {
                                    ((DeviceSetter)d).setActiveDeviceMode(sm.getDefaultDeviceMode().getID());
                                    ((DeviceSetter)d).setActiveReadMode(rfidMode.getMode());
                                } catch (DeviceException e) {
                                    log.warn("Device[" + d.getID() + "] cannot be configured with read mode: " + rfidMode.getMode());
                                }
                            } else {
                                // With a static read mode, the device mode compatible with that
                                // read mode is looked up instead.
                                RFIDReadMode mm = d.getReadMode();
                                DeviceMode def = sm.getDeviceModeForReadMode(mm);
                                if (def == null) {
                                    log.error("Device[" + d.getID() + "] the configured ReadMode: " + mm.getMode() + " does not have a compatible DeviceMode. Device not added.");
                                    log.error("Device[" + d.getID() + "] is the device configuration okay?");
                                    // This device is skipped, and devices after this one in the
                                    // same event are still processed.
                                    continue;
                                } else {
                                    // A failure here is only printed, and registration continues.
                                    try {
                                        ((DeviceSetter)d).setActiveDeviceMode(def.getID());
                                    } catch (DeviceException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    DeviceConfig dc;
                    // The user configuration is loaded by MAC and applied only if one exists.
                    // Every exception is logged and does not stop registration.
                    if (!DeviceUtil.ignoreUserConfiguration(d)) {
                        ConfManagement cm = AdvanNetManager.getGlobal().getConfManagement();
                        dc = cm.loadDeviceConfig(d.getMac());
                        if (dc != null) {
                            try {
                                // A false result means the configuration exists but was not
                                // applied.
                                if (AdvanNetManager.getGlobal().getConfRuntime().applyRuntimeDeviceConfig(d, dc, ALLOW_DIFFERENT_CONF_VERSIONS)) {
                                    log.info("Device[" + d.getID() + "::" + NetworkUtil.toFormattedString(d.getMac(), true, "_") +
                                            "] user persistent configuration[" + NetworkUtil.toFormattedString(dc.getMac(), true, "_") + "] applied to device[" + d.getID() + "]");
                                } else {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Device[" + d.getID() + "] user persistent configuration exists but have not been applied. Perhaps the device is defined in config files?");
                                    }
                                }
                            } catch (VersionMismatchException e) {
                                log.error("Device[" + d.getID() + "] VersionMismatchException loading user configuration: " + e.getMessage());
                                if (log.isDebugEnabled()) {
                                    log.debug("", e);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                log.error("Device[" + d.getID() + "] error loading user configuration: " + e.getMessage());
                                if (log.isDebugEnabled()) {
                                    log.debug("", e);
                                }
                            }
                        }
                    }

                    // Order: the monitor sees the device, the controller manager gets it, then it
                    // enters the maps with force set, and only then is the connected event fired.
                    DeviceManager.getGlobal().getMonitor().reportSeen(d);
                    ControllerManager.getDeviceInstance().addDevice(d, true);
                    addDeviceInternal(d.getID(), d.getMac(), d, true, false);
                    AdvanNetEventUtil.fireAdvanNetEvent(d, AdvanNetEvent.AdvanNetEventType.ADVANNET_DEVICE_CONNECTED);
                }
            } else if (DeviceDiscoveryEvent.Type.HI.equals(event.getType())) {

                // A hi event neither registers nor configures anything; it reports the device seen
                // and fires connected even if the device is not in the maps.
                for (Device d : event.getDevices()) {
                    DeviceManager.getGlobal().getMonitor().reportSeen(d);
                    AdvanNetEventUtil.fireAdvanNetEvent(d, AdvanNetEvent.AdvanNetEventType.ADVANNET_DEVICE_CONNECTED);
                }
            } else if (DeviceDiscoveryEvent.Type.BY.equals(event.getType())) {

                for (Device d : event.getDevices()) {
                    try {
                        // A stop is attempted only when the reader answers.
                        if (DeviceUtil.isReaderAlive(d, true)) d.stop();
                    } catch (IOException e) {
                        log.error("notify() io error stopping device: " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }
                    } catch (DeviceException e) {
                        log.error("notify() device error stopping device: " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }
                    } finally {
                        // Remove previous reader if exist
                        if (removeOnBy) {
                            // Runs in finally, so removal happens even if stopping threw. The MAC
                            // entry is removed only when a MAC is present.
                            synchronized (devices) {
                                devices.remove(d.getID());
                                devicesIDs.remove(d.getDeviceID());
                                if (d.getMac() != null) devicesByMac.remove(NetworkUtil.getMacAddress(d.getMac()));
                                devicesIps.remove(d.getID());
                                immutableDevices = Collections.unmodifiableCollection(new ArrayList<Device>(devices.values()));
                                deviceIds.remove(d.getID());
                                immutableDeviceIds = Collections.unmodifiableSet(new HashSet<String>(deviceIds));
                            }
                        }
                    }
                    // The disconnected event is fired whether or not the device was removed.
                    AdvanNetEventUtil.fireAdvanNetEvent(d, AdvanNetEvent.AdvanNetEventType.ADVANNET_DEVICE_DISCONNECTED);
                }
            } else {
                // Other event types are only logged.
                log.warn("notify() unsupported device discovery event type: " + event.getType());
            }
        }
    }

    /**
     * Builds an instance of the named class through the class factory and sets its ID, without
     * registering it.
     */
    public Device createDevice(String id, String deviceClass) {
        Device device = (Device) ClassFactoryManager.getGlobal().getInstance(deviceClass);
        device.setID(id);
        return device;
    }

    public synchronized void addDevice(String id, Device device) throws IOException {
        // Defaults to force, so an existing device with the same ID is replaced.
        addDevice(id, device, true);
    }

    public synchronized void addDevice(String id, Device device, boolean force) throws IOException {
        // Uses the device's own MAC for the MAC index.
        addDeviceInternal(id, device.getMac(), device, force, true);
    }

    /**
     * Not synchronized on this object, only on the devices lock. The disconnected event is fired
     * before the entries are removed.
     */
    public void removeDevice(Device device) {
        if (device != null) {
            AdvanNetEventUtil.fireAdvanNetEvent(device, AdvanNetEvent.AdvanNetEventType.ADVANNET_DEVICE_DISCONNECTED);
            synchronized (devices) {
                devices.remove(device.getID());
                devicesIDs.remove(device.getDeviceID());
                immutableDevices = Collections.unmodifiableCollection(new ArrayList<Device>(devices.values()));
                devicesByMac.remove(NetworkUtil.getMacAddress(device.getMac()));
                devicesIps.remove(device.getID());
                deviceIds.remove(device.getID());
                immutableDeviceIds = Collections.unmodifiableSet(new HashSet<String>(deviceIds));
            }
        }
    }

    /**
     * Blank IDs are rejected. An existing ID returns silently unless force is set, in which case
     * the entry is replaced with a warning. The IP check only warns and never blocks.
     */
    private synchronized void addDeviceInternal(String id, byte[] mac, Device device, boolean force, boolean validate) throws IOException {
        if (device != null) {
            if (StringUtil.isBlank(id)) {
                log.warn("addDevice() device with void ID: " + device.getSpec());
                return;
            }
            if (devices.containsKey(id)) {
                // Skip already added device
                if (!force) return;

                log.warn("addDevice() replacing device with ID: " + device.getID());
            }

            verifyIps(device);

            synchronized (devices) {
                // Keyed by the device's own ID, whereas devices and deviceIds use the id argument.
                devicesIps.put(device.getID(), device.getRFReaderIP());
                devices.put(id, device);
                devicesIDs.put(device.getDeviceID(), device);
                if (mac != null) devicesByMac.put(NetworkUtil.getMacAddress(mac), device);
                // Both snapshots are rebuilt inside the lock, so readers never see a half-updated
                // copy.
                immutableDevices = Collections.unmodifiableCollection(new ArrayList<Device>(devices.values()));
                log.info("Device[" + device.getID() + "@" + device.getRFReaderIP() + "] with spec: " + device.getSpec() + " added to AdvanNet.");
                deviceIds.add(id);
                immutableDeviceIds = Collections.unmodifiableSet(new HashSet<String>(deviceIds));
            }
            // The device's reader joins the reader registry under the same address.
            ReaderManager.getGlobal().getManagement().addReader(device.getRFReaderIP(), device.getReader());

            // Registers this object as listener on the reader network device; its notify handler
            // for such events does nothing.
            NetworkDevice nd = device.getReaderNetworkDevice();
            if (nd != null) {
                nd.register(this);
                // A reachable device counts as seen from now, not only from the monitor's first check.
                if (nd.isAlive()) DeviceManager.getGlobal().getMonitor().reportSeen(device);
            }
        }
    }

    public synchronized Device getDeviceForID(String id) {
        return devices.get(id);
    }

    public synchronized Device getDeviceForID(DeviceID id) {
        return devicesIDs.get(id);
    }

    /**
     * Normalizes the MAC the same way as when storing, so equal byte arrays match.
     */
    public synchronized Device getDeviceForMac(byte[] mac) {
        return devicesByMac.get(NetworkUtil.getMacAddress(mac));
    }

    /**
     * Linear scan by reader IP that returns the first match. HashMap order is undefined, so if two
     * devices share an IP, which one is returned is not fixed.
     */
    public synchronized Device getDeviceForIP(String ip) {
        if (ip == null) {
            return null;
        }

        synchronized (devices) {
            for (Device d : devices.values()) {
                if (ip.equals(d.getRFReaderIP())) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Returns the current snapshot; a caller holding it does not see later changes.
     */
    public Set<String> getDevicesIDs() {
        return immutableDeviceIds;
    }

    public Collection<Device> getDevices() {
        return immutableDevices;
    }

    /**
     * Reads the live map size without taking the devices lock.
     */
    public int getDevicesSize() {
        return devices.size();
    }

    /**
     * Appends the ID to the callback's list, creating the list on first use; a blank ID is
     * rejected with a warning.
     */
    public void subscribeToDevice(String id, DeviceListener callback) {
        if (StringUtil.isBlank(id)) {
            Log.warn("RFIDReaderManagement.subscribeToReader invalid parameters");
            return;
        }

        List<String> list = subscribers.get(callback);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(callback, list);
        }
        list.add(id);
    }

    /**
     * Removes every occurrence of the ID for this callback; an unknown callback is ignored.
     */
    public void unsubscribeToDevice(String id, DeviceListener callback) {
        List<String> list = subscribers.get(callback);
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (s.equals(id)) {
                list.remove(i);
                // Steps back so the element shifted into the freed slot is checked too: for [a, b,
                // b] and id b, index 1 is removed, giving [a, b], and index 1 is checked again and
                // removed.
                i--;
            }
        }
    }

    private void verifyIps(Device device) {
        String ip = device.getRFReaderIP();
        synchronized (devices) {
            for (String id : devicesIps.keySet()) {
                // A null IP never matches, and the device's own previous entry is skipped, so
                // re-adding a device under its own ID does not warn.
                if (ip != null && !id.equals(device.getID()) && ip.equals(devicesIps.get(id))) {
                    log.warn("Device " + device.getID() + " contains a reader with an ip[" + ip + "] already defined device " + id + ". Could configuration be wrong?");
                }
            }
        }
    }

    /**
     * Network device events need no handling here.
     */
    @Override
    public void notify(NetworkDevice.NetworkDeviceEvent event) {
    }

    @Override
    public DeviceSpec.FirmwareVersion createFirmware(String version, String revision) {
        return new DefaultDeviceSpec.DefaultFirmwareVersion(version, revision);
    }

    @Override
    public DeviceSpec.FirmwareVersion createFirmware(FirmwareInfo info) {
        // Firmware version and revision numbers are turned into their string form.
        return new DefaultDeviceSpec.DefaultFirmwareVersion("" + info.getFirmwareVersion(), "" + info.getFirmwareRevision());
    }
}
