/*
 * Keeps per-device runtime configuration state and applies imported system and device
 * configurations. The state is the current device mode, the actuator configuration for each device
 * and mode, and a common actuator configuration. Mode and actuator lookups are lazy: a missing
 * entry is fetched from the system mode registered for the device spec through the global manager,
 * then cached in the maps. A device import passes a chain of checks (static-file device, missing
 * mac, incompatible spec, mac mismatch, version) before the change runs as a task inside a
 * transaction that is committed, or rolled back on failure. setParameter routes parameter paths
 * under the processor prefix to a running processor instance and rewrites one of its values.
 */
package com.welmevio.conf;

import com.welmevio.framework.impl.actuator.DefaultActuatorMap;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.advannet.SystemParam;
import com.welmevio.spec.conf.ActuatorConf;
import com.welmevio.spec.conf.ConfRuntime;
import com.welmevio.spec.conf.ConfigurationException;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.DeviceMode;
import com.welmevio.spec.conf.SystemConfig;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.conf.SystemRuntimeConfig;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.event.TagEventX;
import com.welmevio.spec.reader.ControllerManager;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DependenceUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.InventoryCoreUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ReflectionUtil;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.net.NetworkUtil;
import com.welmevio.util.spec.transaction.TransactionContextUtil;
import com.welmevio.util.spec.transaction.TransactionException;
import com.welmevio.util.spec.transaction.TransactionExecutor;
import com.welmevio.util.transaction.SimpleTransactionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.VersionMismatchException;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public class DefaultConfRuntime extends InitializableBase implements ConfRuntime {

    /**
     * Read once when the class loads, from the global configuration, with default false. When
     * true, a mac mismatch between the device and an imported config is only logged at info level
     * instead of rejecting the import.
     */
    protected static Boolean ignoreUserConfigMac = ConfigurationHelper.getGlobal().getBoolean("com.welmevio.device.IgnoreUserConfigMac", false);

    private static final ClassLog log = ClassLog.getClassLog("[DEVICE_CONF]");

    // PROCESSOR
    private static Pattern PROCESSOR_PATTERN = Pattern.compile("/advannet/processor/(.*)/.*");
    /**
     * The pattern above captures the processor id and this one captures the last path segment as
     * the item id; for "/advannet/processor/abc/rate" they give "abc" and "rate".
     */
    private static Pattern PROCESSOR__ITEM_PATTERN = Pattern.compile("/advannet/processor/.*/(.*)$");

    /**
     * Mode per device, filled by setDeviceMode or lazily with the spec's default mode in
     * getDeviceMode; guarded by the instance lock of the synchronized methods.
     */
    private Map<Device, DeviceMode> modes = new HashMap<Device, DeviceMode>();

    /**
     * Actuator configuration per device and per mode, guarded by synchronizing on this map itself,
     * so the instance lock of the synchronized methods does not cover it.
     */
    private Map<Device, Map<DeviceMode, ActuatorConf>> confs = new HashMap<Device, Map<DeviceMode, ActuatorConf>>();

    /**
     * Configuration returned when no mode is given, guarded by its own lock in the same way as
     * confs.
     */
    private Map<Device, ActuatorConf> commonConfs = new HashMap<Device, ActuatorConf>();

    /**
     * Created lazily on the first getRuntimeSystemConfig call.
     */
    private DefaultSystemConfig systemConfig = null;

    /**
     * Read in onInit from the instance configuration with default true; when set, devices
     * configured from static files refuse dynamic device configuration.
     */
    private boolean ignoreStaticDevices;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = this.getConfigurationHelper();
        this.ignoreStaticDevices = ch.getBoolean("ignoreStaticDevices", true);
    }

    /**
     * A stored null is treated as absent by getDeviceMode, which then resolves and caches the
     * default mode again.
     */
    public synchronized void setDeviceMode(Device device, DeviceMode mode) {
        this.modes.put(device, mode);
    }

    public synchronized DeviceMode getDeviceMode(Device device) {
        // Devices that ignore system configuration never get a mode, so callers see null for them.
        if (device == null || DeviceUtil.ignoreSystemConfiguration(device)) {
            return null;
        }
        DeviceMode m = this.modes.get(device);

        // When no system mode exists for the spec, nothing is cached, so the lookup and the
        // rate-limited log repeat on each call until one is registered.
        if (m == null) {
            SystemMode sm = AdvanNetManager.getGlobal().getConfManagement().getSystemModeForSpec(device.getSpec());

            if (sm == null) {
                // The frequency key includes the device id, so each device is rate-limited on its
                // own.
                LogUtil.logWithFrequency(device.getID() + ".System mode not found", 200, log,
                        "Device[" + device.getID() + "] System mode not found for spec: " + device.getSpec(), 3);
            }
            else {
                m = sm.getDefaultDeviceMode();
                this.modes.put(device, m);
            }
        }

        return m;
    }

    /**
     * A null mode selects the common configuration; any other mode selects the per-mode
     * configuration. Both results are cached per device after the first lookup.
     */
    public ActuatorConf getActuatorConf(Device device, DeviceMode mode) {
        if (device == null) {
            return null;
        }

        if (mode == null) {
            synchronized (this.commonConfs) {
                ActuatorConf conf = this.commonConfs.get(device);

                if (conf == null) {

                    SystemMode sm = AdvanNetManager.getGlobal().getConfManagement()
                            .getSystemModeForSpec(device.getSpec());
                    // With no system mode for the spec nothing is cached and null is returned.
                    if (sm != null) {
                        conf = sm.getCommonActuatorConf(device);
                        this.commonConfs.put(device, conf);
                    }
                }

                return conf;
            }
        }

        ActuatorConf ac = null;

        synchronized (this.confs) {
            Map<DeviceMode, ActuatorConf> tmp = this.confs.get(device);

            // The inner map for a device is created on first access and kept even if no
            // configuration is then stored.
            if (tmp == null) {
                tmp = new HashMap<DeviceMode, ActuatorConf>();
                this.confs.put(device, tmp);
            }

            ac = tmp.get(mode);

            if (ac == null) {
                // The mode's default is copied before caching, so adding or removing maps for this
                // device changes only the copy's list; the ActuatorMap objects in it are still the
                // same objects as in the default.
                ac = mode.getDefaultActuatorConf(device);
                ac = this.clone(ac, device);
                tmp.put(mode, ac);
            }
        }

        return ac;
    }

    /**
     * Copies the actuator maps into a new list and wraps it in a DummyActuatorMap bound to the
     * device.
     */
    private ActuatorConf clone(ActuatorConf ac, Device d) {
        Collection<ActuatorMap> c = new ArrayList<ActuatorMap>();
        c.addAll(ac.getActuators());
        return new DummyActuatorMap(c, d);
    }

    /**
     * A null device, mode or config makes this a no-op. Otherwise the given conf replaces any
     * cached one, so later getActuatorConf calls for that device and mode return it.
     */
    public void setActuatorConf(Device device, DeviceMode mode, ActuatorConf conf) {
        if (device == null || mode == null || conf == null) {
            return;
        }

        synchronized (this.confs) {
            Map<DeviceMode, ActuatorConf> tmp = this.confs.get(device);

            if (tmp == null) {
                tmp = new HashMap<DeviceMode, ActuatorConf>();
                this.confs.put(device, tmp);
            }

            tmp.put(mode, conf);
        }
    }

    /**
     * Each call adds a freshly built runtime config to the same shared system config object, so
     * two calls add two runtime configs.
     */
    public synchronized SystemConfig getRuntimeSystemConfig() {
        if (this.systemConfig == null) {
            this.initSystemConfig();
        }

        this.systemConfig.addRuntimeConfig(new DefaultSystemRuntimeConfig());

        return this.systemConfig;
    }

    public DeviceConfig getRuntimeDeviceConfig(Device device) {
        return new DefaultDeviceConfig(device);
    }

    /**
     * The version is taken from the current status.
     */
    private void initSystemConfig() {
        this.systemConfig = new DefaultSystemConfig();
        this.systemConfig.setVersion(AdvanNetUtil.getStatus().getVersion());
    }

    /**
     * A null runtime config returns false without logging. Otherwise a freshly built runtime
     * config, standing for the current state, is compared with and replaced by the given one.
     */
    public synchronized boolean applyRuntimeSystemConfig(SystemRuntimeConfig runtimeConf, boolean allowDifferentVersion)
            throws VersionMismatchException {
        if (runtimeConf != null) {
            log.info("Apply current configuration to system runtime objects...");
            try {
                return this.applySystemRuntimeConfigReal(new DefaultSystemRuntimeConfig(), runtimeConf,
                        allowDifferentVersion);
            }
            catch (VersionMismatchException e) {
                throw e;
            }
        }

        return false;
    }

    /**
     * Checks run in a fixed order, and each rejection logs a warning, posts a
     * configuration-problem message to the status, and returns false without touching the device.
     */
    public synchronized boolean applyRuntimeDeviceConfig(Device device, DeviceConfig config, boolean allowDifferentVersion) throws VersionMismatchException {

        // Static-file devices are refused only while ignoreStaticDevices is true.
        if (this.ignoreStaticDevices && Device.DeviceConfigMode.STATIC_FILE.equals(device.getConfigMode())) {
            String msg = "Device[" + device.getID() + "] device is defined in static files, ignoring system dynamic configuration";
            log.warn(msg);

            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", msg, null), true, -1L);
            return false;
        }

        // Compare mac to file mac

        byte[] mac = DeviceUtil.getMac(device);
        if (mac == null) {
            String msg = "Device[" + device.getID() + "] device mac address is not defined.";
            log.warn(msg);

            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", msg, null), true, -1L);
            return false;
        }

        // The imported spec is read from the "spec" key of the config's device map and must be
        // compatible with the device's current spec.
        DeviceSpec newSpec = (DeviceSpec) XMLMarshallableUtil.getObject(config.getDeviceXMap(), "spec");

        if (!CodeUtil.areCompatibleSpecs(device.getSpec(), newSpec)) {
            String msg = "Device[" + device.getID() + "] with spec: " + device.getSpec()
                    + " is not compatible with to-be-imported file: " + newSpec;

            log.warn(msg);

            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", msg, null), true, -1L);

            return false;
        }

        // The device mac sets the compared length.
        if (!DefaultConfRuntime.ignoreUserConfigMac) {
            if (!ByteUtil.isEquals(mac, 0, mac.length, config.getMac())) {
                String msg = "Device[" + device.getID() + "] main device mac address: " + NetworkUtil.getMacAddress(mac)
                        + " does not match with config mac address: " + NetworkUtil.getMacAddress(config.getMac());

                log.warn(msg);

                AdvanNetUtil.getStatus().addMessage(
                        AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", msg, null), true, -1L);

                return false;
            }
        }
        else {
            if (!ByteUtil.isEquals(mac, 0, mac.length, config.getMac())) {
                log.info("Device[" + device.getID() + "] with mac address: " + NetworkUtil.getMacAddress(mac)
                            + " does not match with to-be-imported mac address: "
                            + NetworkUtil.getMacAddress(config.getMac()));
            }
        }

        // After the checks, the config's mac and ids are overwritten with the device's own, so the
        // imported file is bound to this device even when the mac check was relaxed.
        config.setMac(mac);

        config.getDeviceXMap().put("id", device.getID());
        config.getRuntimeXMap().put("deviceId", device.getID());

        try {
            // False here means the transaction failed and was rolled back.
            if (!this.applyRuntimeDeviceConfigReal(device, config, allowDifferentVersion)) {
                return false;
            }

            // Only devices implementing DeviceSetter are marked as user-configured; other devices
            // get the configuration but keep their config mode.
            if (device instanceof DeviceSetter) {
                ((DeviceSetter) device).setDeviceConfig(Device.DeviceConfigMode.USER_CONFIG);
            }

            return true;
        }
        catch (VersionMismatchException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Device[" + device.getID() + "] Error applying runtime configuration: " + e.getMessage());

            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
        }

        return false;
    }

    private boolean applyRuntimeDeviceConfigReal(final Device d, final DeviceConfig config,
            boolean allowDifferentVersion) throws VersionMismatchException {

        // A result of 0 means the versions are taken as matching; any other result rejects the
        // import unless allowDifferentVersion is true.
        final int res = DependenceUtil.compareVersionMajorMinorOnly(config.getVersion(), d.getConfigVersion());

        if (!allowDifferentVersion && res != 0) {
            String message = "Device[" + d.getID() + "] Configuration version in file: " + config.getVersion()
                    + " may not be compatible with supported device configuration version: " + d.getConfigVersion();

            log.info(message);

            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", message, null), true, -1L);

            throw new VersionMismatchException(message);
        }

        // The apply task is registered with the transaction context before commit; a failed commit
        // triggers a rollback and the anonymous run returns false, which start hands back to be
        // cast to Boolean.
        return (Boolean) new TransactionExecutor() {
            protected Object run(Object param) {

                TransactionContextUtil.addTask(new ApplyDeviceConfigTask(d, config));

                SimpleTransactionSupport sts = new SimpleTransactionSupport();

                try {
                    sts.commit();

                    return true;
                }
                catch (TransactionException e) {
                    log.error("Device[" + d.getID() + "] Error applying configuration.", e);

                    log.info("Device[" + d.getID() + "] Reverting to original device configuration");

                    try {
                        // If the rollback also fails, both errors are logged and false is still
                        // returned.
                        sts.rollback();
                    }
                    catch (TransactionException e2) {
                        log.error("Device[" + d.getID() + "] Error reverting to old configuration.", e2);
                        log.error("Device[" + d.getID() + "] might have been left in an unstable state.");
                    }
                }

                return false;
            }
        }.start();
    }

    /**
     * Only the system runtime part is applied here; once it succeeds the device step only logs and
     * the method returns true.
     */
    public boolean applyAllConfig(SystemConfig sc, boolean forceMismatchedVersions) throws VersionMismatchException {

        boolean b = this.applyRuntimeSystemConfig(sc.getRuntimeConfig(), forceMismatchedVersions);

        if (!b) {
            return false;
        }

        log.info("Apply current configuration to running devices...");

        return true;
    }

    private boolean applySystemRuntimeConfigReal(SystemRuntimeConfig fromRuntime, SystemRuntimeConfig fromConfig,
            boolean forceMismatchedVersions) throws VersionMismatchException {

        // The current runtime version is compared with the imported one; a result other than 0
        // throws unless forceMismatchedVersions is set.
        final int res = DependenceUtil.compareVersionMajorMinorOnly(fromRuntime.getVersion(), fromConfig.getVersion());

        if (!forceMismatchedVersions && res != 0) {
            String message = "Current runtime configuration use: " + fromRuntime.getVersion()
                    + " may not be compatible with configuration version: " + fromConfig.getVersion();

            log.info(message);

            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_CONF_PROBLEM, "", message, null), true, -1L);

            throw new VersionMismatchException(message);
        }

        // Same commit-or-rollback pattern as the device apply, with an
        // ApplySystemRuntimeConfigTask.
        return (Boolean) new TransactionExecutor() {
            protected Object run(Object param) {

                TransactionContextUtil.addTask(new ApplySystemRuntimeConfigTask(fromRuntime, fromConfig));

                SimpleTransactionSupport sts = new SimpleTransactionSupport();

                try {
                    sts.commit();

                    return true;
                }
                catch (TransactionException e) {
                    log.error("Error applying system configuration.", e);

                    log.info("Reverting to original system configuration");

                    try {
                        sts.rollback();
                    }
                    catch (TransactionException e2) {
                        log.error("Error reverting to old system configuration.", e2);
                        log.error("System might have been left in an unstable state.");
                    }
                }

                return false;
            }
        }.start();
    }

    /**
     * Actuator configuration for one device: a collection of actuator maps plus a cache of the
     * actions that match each event key, cleared whenever the maps change.
     */
    protected static class DummyActuatorMap implements ActuatorConf {

        Collection<ActuatorMap> c = new ArrayList<ActuatorMap>();
        Collection<String> hidden = new ArrayList<String>();

        ObjectCache<String, List<ActuatorAction>> actionsCache = ObjectCacheManager.getNew(
                "DEVICE_EVENT_LISTENER", "DEVICE_EVENT_LISTENER");

        Device d;

        DummyActuatorMap() {
        }

        DummyActuatorMap(Collection<ActuatorMap> c, Device d) {
            this.c = c;
            this.d = d;
        }

        public Collection<ActuatorMap> getActuators() {
            return this.c;
        }

        /**
         * Clearing the cache makes the next getActionsForEvent rebuild its lists with the new map
         * included.
         */
        public void addMap(ActuatorMap map) {
            this.c.add(map);
            synchronized (this.actionsCache) {
                this.actionsCache.clear();
            }
        }

        public void removeMap(ActuatorMap map) {
            this.c.remove(map);
            synchronized (this.actionsCache) {
                this.actionsCache.clear();
            }
        }

        /**
         * XMap form is a map whose "entries" child holds one "entry" per actuator map.
         */
        public Map toXMap() {
            Map m = new HashMap();

            Map m2 = new LinkedHashMap();
            XMapUtil.createMultipleChildMap(m2, "entry", this.c);

            m.put("entries", m2);

            return m;
        }

        /**
         * Each entry becomes a new DefaultActuatorMap from the class factory; they are collected
         * in a HashSet, so entries equal by equals collapse and order is not kept. A missing or
         * empty list clears the current collection, and a non-empty one replaces it.
         */
        public void fromXMap(Map m) throws InvalidFormatException {

            List<Map<String, Object>> l = XMapUtil.getMultipleChild(m, "entries", "entry");

            Collection<ActuatorMap> entries = new HashSet<ActuatorMap>();

            if (l != null && l.size() > 0) {
                for (Map<String, Object> entry : l) {
                    DefaultActuatorMap dam = (DefaultActuatorMap) ClassFactoryManager.getGlobal().getInstance(
                            DefaultActuatorMap.class.getName());
                    dam.fromXMap(entry);

                    entries.add(dam);
                }
            }
            else {
                // Clears the current collection in place, which may be the list created by clone.
                this.c.clear();
            }

            if (entries.size() > 0) {

                this.c = entries;
            }

            // Limpiar el cache de los listeners

            synchronized (this.actionsCache) {
                this.actionsCache.clear();
            }
        }

        public void addHiddenAttribute(String att) {
            this.hidden.add(att);
        }

        public void addHiddenAttributes(Collection<String> atts) {
            this.hidden.addAll(atts);
        }

        /**
         * The cache is read without the lock and built under it; two threads missing at once both
         * build, and the later put stores an equal list.
         */
        public List<ActuatorAction> getActionsForEvent(ActuatorEvent event) {

            List<ActuatorAction> tmp = this.actionsCache.get(this.getCacheKey(event));

            if (tmp == null) {
                synchronized (this.actionsCache) {

                    tmp = new ArrayList<ActuatorAction>();
                    for (ActuatorMap am : this.c) {
                        // A map whose event type equals the event's type contributes its action
                        // directly; otherwise InventoryCoreUtil may derive an action for the
                        // event, and a null result is skipped.
                        if (am.getEventType().equals(event.getType())) {
                            tmp.add(am.getAction());
                        }
                        else {

                            ActuatorAction aa = InventoryCoreUtil.getActionForEvent(am, event);

                            if (aa != null) {
                                tmp.add(aa);
                            }
                        }
                    }

                    // The key is recomputed from the same event, so it matches the lookup above.
                    this.actionsCache.put(this.getCacheKey(event), tmp, 0L);
                }
            }

            return tmp;
        }

        /**
         * Tag and alarm events append the antenna to the type, so events of one type on different
         * antennas get separate cached lists; a type rendered "X" on antenna 2 gives the key "X2".
         */
        private String getCacheKey(ActuatorEvent event) {

            if (event instanceof TagEventX) {
                TagEventX te = (TagEventX) event;

                int antenna = AdvanNetEventUtil.getAntenna(te);

                return event.getType() + "" + antenna;
            }

            if (event instanceof TagAlarmEvent) {
                TagAlarmEvent tae = (TagAlarmEvent) event;

                int antennas = tae.getAntennaPort();

                return event.getType() + "" + antennas;
            }

            return event.getType().toString();
        }

        public Device getDevice() {
            return this.d;
        }

        /**
         * Checks a map without changing this object: each entry is parsed into a temporary map and
         * verified with a context carrying the device id. The first failing entry aborts with a
         * ConfigurationException that includes it, and an empty or missing list passes.
         */
        public void verify(Map m) throws ConfigurationException {
            List<Map<String, Object>> l = XMapUtil.getMultipleChild(m, "entries", "entry");

            if (l != null && l.size() > 0) {

                Map<String, Object> ctx = new HashMap<String, Object>();

                // Needs a device, which the no-argument constructor does not set.
                ctx.put("DEVICE_ID", this.getDevice().getID());

                for (Map<String, Object> entry : l) {
                    DefaultActuatorMap dam = (DefaultActuatorMap) ClassFactoryManager.getGlobal().getInstance(
                            DefaultActuatorMap.class.getName());

                    dam.fromXMap(entry);

                    try {
                        dam.verify(entry, ctx);
                    }
                    catch (ActuatorException e) {
                        throw new ConfigurationException("CONF_ERROR_IN: " + entry, e);
                    }
                }
            }
        }

        public String toString() {
            return "Device[" + this.d.getID() + "] actions: " + this.c;
        }
    }

    public Object getParameter(Param param) {
        return null;
    }

    public int getIntParameter(Param param) {
        return 0;
    }

    public long getLongParameter(Param param) {
        return 0L;
    }

    /**
     * Only a SystemParam whose path starts with the processor prefix changes anything; other paths
     * are ignored without error. A null value or a non-SystemParam argument is only logged at a
     * limited rate here.
     */
    @Override
    public void setParameter(Param param, Object value) throws ParamException {
        if (value == null) {
            LogUtil.logWithFrequency(this.getClass().getName() + "NULL_PARAM", 200, log,
                    "Trying to set a null value for param: " + param.toString(), 3);
        }

        if (!(param instanceof SystemParam)) {
            LogUtil.logWithFrequency(this.getClass().getName() + "WRONG_TYPE_PARAM", 200, log,
                    "Invalid parameter type: " + param, 3);
        }

        SystemParam anp = (SystemParam) param;
        String path = anp.getValue();

        if (path.startsWith("/advannet/processor/")) {
            try {
                // For "/advannet/processor/abc/rate" the processor id is "abc" and the item id is
                // "rate", and the instance is looked up as "PROCESSOR_ABC".
                String processorId = RegexpUtil.findMatch(path, PROCESSOR_PATTERN);

                String itemId = RegexpUtil.findMatch(path, PROCESSOR__ITEM_PATTERN);

                // The processors are built with the device controller, which parameters.xml may
                // reach before the controller starts.
                ControllerManager.getDeviceInstance();
                Object processor = ClassFactoryUtil.getRunningInstanceById("PROCESSOR_"
                        + processorId.toUpperCase());

                log.info("processor: " + processor);

                // When no running processor has that id, nothing changes and no exception is
                // thrown.
                if (processor != null) {
                    if (processor instanceof XMLMarshallable) {
                        XMLMarshallable xml = (XMLMarshallable) processor;

                        // Marshallable processors are round-tripped: exported, the item value
                        // replaced as a string, and re-imported; the "slave" entry is dropped
                        // first, so it is not fed back.
                        Map xmap = xml.toXMap();

                        xmap.remove("slave");

                        if (!XMapUtil.replaceValue(xmap, itemId, value.toString())) {
                            throw new ParamException("UNABLE TO SET PARAM: " + param + " TO "
                                    + value);
                        }
                        else {
                            xml.fromXMap(xmap);
                        }
                    }
                    else if (!ReflectionUtil.updateFieldValue(processor, itemId, value.toString(), false)) {
                        throw new ParamException("UNABLE TO SET PARAM: " + param + " TO "
                                + value);
                    }
                }
            }
            catch (Exception e) {
                // Any failure in the block, including the ParamExceptions thrown above, is wrapped
                // in a new ParamException carrying the message; the stack trace is logged only
                // when debug is enabled.
                if (log.isDebugEnabled()) {
                    log.error("", e);
                }

                throw new ParamException("UNABLE TO SET PARAM: " + param + " TO " + value
                        + ". Error: " + e.getMessage());
            }
        }
    }

    public void setParameter(Param param, int value) throws ParamException {
        // The value is boxed and handled by the Object overload, so the same path rules apply.
        setParameter(param, (Object) value);
    }

    public void setParameter(Param param, long value) throws ParamException {
        setParameter(param, (Object) value);
    }

    public void setParameterIfNotExists(Param param, Object value) throws ParamException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void setParameterIfNotExists(Param param, int value) throws ParamException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void setParameterIfNotExists(Param param, long value) throws ParamException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public Object[] getParameterOptions(Param param) {
        return null;
    }

    @Override
    public ActuatorConf getCommonActuatorConf(Device device) {
        // A null mode selects the cached common configuration path of getActuatorConf.
        return this.getActuatorConf(device, null);
    }

}
