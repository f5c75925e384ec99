/*
 * Finds Device definitions in XML alias files in two ways. Dynamically, it turns a firmware report
 * or device spec into a template file name and parses that template. Statically, it loads every
 * device file under the deploy directory once and indexes the devices by ID, IP and MAC. onInit
 * only settles the host template directory. The static maps are filled lazily by init() on the
 * first resolveStatic or getStatic() call, and addDevices is the one place that writes them,
 * attaching discovered comm modules and refined specs as it goes.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSetter;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.product.WelmevioProductManager;
import com.welmevio.spec.reader.Simulator;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.util.alias.AliasesFile;
import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.IteratorUtil;
import net.ihg.util.NetworkInfo;
import net.ihg.util.ObjectHelper;
import net.ihg.util.URLUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapParseException;

/**
 * DeviceResolver that looks for known templates either in classpath or in
 * host file system.
 *
 *
 */
public class TemplateBasedDeviceResolver extends InitializableBase implements
        DeviceResolver {

    private static final ClassLog log = ClassLog.getClassLog("[CONFIG]");
    /**
     * Host directory searched after the deploy and classpath locations in getTemplate; null when
     * onInit found no readable directory, in which case those lookups resolve names against the
     * working directory, as java.io.File does for a null parent.
     */
    private File templateDir;
    /**
     * Set only after loadFromAppDeploy has run inside init(), so the unlocked checks in
     * resolveStatic and getStatic() can skip locking once loading is done.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Every Device seen by addDevices, keyed by getID(); a repeated ID is warned about and then
     * replaced, so the last file loaded wins. Its values back getStatic().
     */
    private Map<String, Device> devicesByID = new HashMap();
    /**
     * Keyed by the comm module's effective address (host address, or toString for serial devices)
     * or, failing that, the device's RF reader IP; only devices that are DeviceSetters get an
     * entry.
     */
    private Map<String, Device> devicesByIP = new HashMap();
    /**
     * Keyed by the normalized MAC of the discovered comm module or the device's configured MAC;
     * resolveStatic checks this map before devicesByIP.
     */
    private Map<String, Device> devicesByMac = new HashMap();

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();

        //Values from configuration
        String tmp = ch.getString("templateDir");
        // A configured templateDir is kept only if it names a readable directory; otherwise it is
        // dropped and the fallbacks below are tried.
        if (!ObjectHelper.isVoid(tmp)) {
            templateDir = new File(tmp);
            if (!templateDir.isDirectory() || !templateDir.canRead()) {
                templateDir = null;
            }
        }

        //Other values
        if (templateDir == null) {
            // Fallback order is the TEMPLATEDIR system property, then <app base>/templates/devices
            // with the base taken from ApplicationName and then ApplicationNameStatic. If the
            // property is set, the base dir is not consulted even when the property's directory
            // later proves invalid.
            String s = System.getProperty("TEMPLATEDIR");
            if (s != null) {
                templateDir = new File(s);
            }
            if (templateDir == null) {
                s = ApplicationName.getAppBaseDir();
                if (s == null) {
                    s = ApplicationNameStatic.getAppBaseDir();
                    if (s == null) {
                        log.warn("Application base not defined.");
                    }
                }
                if (s != null) {
                    templateDir = new File(s, "templates"
                            + System.getProperty("file.separator") + "devices");
                }
            }
            // Either fallback candidate is validated the same way as the configured one; an
            // invalid one is logged and discarded.
            if (templateDir != null
                    && (!templateDir.isDirectory() || !templateDir.canRead())) {
                log.info("Invalid template dir: "
                        + templateDir.getAbsolutePath()
                        + ". It's not a directory or it can't be read");
                templateDir = null;
            }
        }
        // A null templateDir is not an error, since getTemplate still has its deploy and classpath
        // locations.
        if (templateDir == null) {
            log.info("Device resolver templates not defined in host file system. Classpath entries will be used.");
        }
    }//end init

    /**
     * Returns null for null input or when the product manager cannot map the firmware to a spec.
     * Before delegating, the firmware is stamped onto the spec when it is a DeviceSpecSetter, so a
     * device built from the template receives a spec that carries it.
     */
    public Device resolveDynamic(FirmwareInfo fi) {
        if (fi == null) {
            return null;
        }

        DeviceSpec ds = WelmevioProductManager.getGlobal().getManagement().resolve(fi);
        if (ds == null) {
            log.warn("resolveFromFirmwareInfo() unable to resolve device spec from: " + fi);
            return null;
        }
        if (ds instanceof DeviceSpecSetter) {
            ((DeviceSpecSetter) ds).setFirmware(DeviceUtil.createFirmware(fi));
        }
        return resolveDynamic(ds);
    }

    /**
     * Builds a Device from the template file getTemplate picks for the spec. Parse and I/O errors
     * are logged and give null, with the stack trace only at debug level; a missing template also
     * gives null.
     */
    public Device resolveDynamic(DeviceSpec spec) {
        File templateFile = getTemplate(spec);

        if (templateFile == null) {
            log.warn("resolveFromDeviceSpec() cannot resolve template from device spec: "
                    + spec.toString());
            return null;
        }

        //If we got a templateFile we can parse it and set the spec
        try {
            AliasesFile alias = AliasesFile.fromFile(templateFile);
            Iterator<InitializableBase> aliases = alias.getAliases();
            // IteratorUtil.getTheOnlyOneWithWarning reduces the parsed aliases to one element; a
            // null or non-Device result makes the method return null.
            InitializableBase ib = IteratorUtil.getTheOnlyOneWithWarning(aliases);
            if (!(ib instanceof Device)) {
                return null;
            }
            Device d = (Device) ib;
            // The spec passed in, not one declared in the template, is set on the device.
            if (d instanceof DeviceSetter) {
                ((DeviceSetter) d).setSpec(spec);
            }
            return d;
        } catch (XMapParseException e) {
            log.error("resolveFromDeviceSpec xmap parse exception: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
        } catch (IOException e) {
            log.error("resolveFromDeviceSpec io exception: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
        }
        return null;
    }//end resolve

    /**
     * Looks up a device loaded from the deploy directory for a network device, loading the files
     * on first use. A MAC match is tried before the key from getEffectiveAddress.
     */
    public Device resolveStatic(NetworkDevice nd) {
        if (nd == null) {
            return null;
        }


        if (!inited.get()) {
            init();
        }

        // The MAC is normalized with NetworkUtil.getMacAddress, the same call addDevices uses for
        // non-serial modules, so the keys line up.
        Device d = devicesByMac.get(NetworkUtil.getMacAddress(nd.getNetwork().getMacAddress()));
        if (d == null) {
            d = devicesByIP.get(getEffectiveAddress(nd));
        }
        // The cached instance stays in the maps; callers get whatever copy() returns, and a
        // failing copy yields null rather than the shared instance.
        if (d != null) {
            try {
                return d.copy();
            } catch (Exception e) {
                log.error("resolveStatic exception cloning device: " + e.getMessage(), e);
                return null;
            }
        }
        return null;
    }//end resolve

    /**
     * Double-checked loading: the method lock and the lock on inited serialize loaders, and the
     * re-check stops a caller that waited from loading the files again. inited is set after
     * loading, so an unlocked reader that sees true also sees the filled maps, because
     * AtomicBoolean writes and reads are volatile.
     */
    private synchronized void init() {
        synchronized (inited) {
            if (!inited.get()) {
                loadFromAppDeploy();
                inited.set(true);
            }
        }
    }

    /**
     * Returns the first readable file among fixed locations, or null. Two names are built from
     * family code and version: for family code AB and version 2.3 the long name is AB-2.3.xml and
     * the short AB-2.xml, each lowercased before use (ab-2.3.xml, ab-2.xml). Every path checked is
     * collected in tries, which is logged only on failure.
     */
    private File getTemplate(DeviceSpec spec) {
        List<String> tries = new ArrayList();

        String longTemplateFileName = spec.getFamilyCode() + "-"
                + spec.getVersion().getMajor() + "."
                + spec.getVersion().getMinor() + ".xml";
        String shortTemplateFileName = spec.getFamilyCode() + "-"
                + spec.getVersion().getMajor() + ".xml";
        File f = null;

        // Deploy directory locations come first, long name before short, under
        // META-INF/device-templates. This reads ApplicationNameStatic, while loadFromAppDeploy
        // reads ApplicationName.
        String deploy = ApplicationNameStatic.getAppDeployDir();

        if (f == null && deploy != null) {
            String subDir = "META-INF"
                    + System.getProperty("file.separator") + "device-templates"
                    + System.getProperty("file.separator")
                    + longTemplateFileName.toLowerCase();
            f = new File(deploy, subDir);
            tries.add(f.getAbsolutePath());
            if (!f.isFile() || !f.canRead()) {
                f = null;
            }
        }

        if (f == null && deploy != null) {
            String subDir = "META-INF"
                    + System.getProperty("file.separator") + "device-templates"
                    + System.getProperty("file.separator")
                    + shortTemplateFileName.toLowerCase();
            f = new File(deploy, subDir);
            tries.add(f.getAbsolutePath());
            if (!f.isFile() || !f.canRead()) {
                f = null;
            }
        }

        // Classpath lookup of the same relative path. Only the first URL returned is used, because
        // f is non-null after either branch, so the loop breaks after one element. A URL whose URI
        // cannot be parsed falls back to its raw path; an I/O error from listing URLs is printed
        // and leaves f null.
        if (f == null) {
            //CLASSPATH!
            //Long version
            String subDir = "META-INF"
                    + System.getProperty("file.separator") + "device-templates"
                    + System.getProperty("file.separator")
                    + longTemplateFileName.toLowerCase();
            try {
                for (Iterator<URL> i = URLUtil.getURLs(subDir); i.hasNext();) {
                    URL url = i.next();
                    try {
                        f = new File(url.toURI());
                    } catch (URISyntaxException e) {
                        f = new File(url.getPath());
                    }
                    if (f != null) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A resolved path is recorded even when it then fails the readable-file check and is
            // set back to null.
            if (f != null) {
                tries.add(f.getAbsolutePath());
            }
            if (f != null && (!f.isFile() || !f.canRead())) {
                f = null;
            }
        }

        // Same classpath lookup with the short name.
        if (f == null) {
            //Short version
            String subDir = "META-INF"
                    + System.getProperty("file.separator") + "device-templates"
                    + System.getProperty("file.separator")
                    + shortTemplateFileName.toLowerCase();
            try {
                for (Iterator<URL> i = URLUtil.getURLs(subDir); i.hasNext();) {
                    URL url = i.next();
                    try {
                        f = new File(url.toURI());
                    } catch (URISyntaxException e) {
                        f = new File(url.getPath());
                    }
                    if (f != null) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (f != null) {
                tries.add(f.getAbsolutePath());
            }
            if (f != null && (!f.isFile() || !f.canRead())) {
                f = null;
            }
        }

        // Host template directory next; here the short name is tried before the long one, the
        // reverse of the deploy and classpath order.
        if (f == null) {
            f = new File(templateDir, shortTemplateFileName.toLowerCase());
            tries.add(f.getAbsolutePath());
            if (!f.isFile() || !f.canRead()) {
                f = null;
            }

        }
        if (f == null) {
            f = new File(templateDir, longTemplateFileName.toLowerCase());
            tries.add(f.getAbsolutePath());
            if (!f.isFile() || !f.canRead()) {
                f = null;
            }
        }
        // Per-family layout in the host directory: a subdirectory named by the short name after
        // FileUtil.removeSuffix, then META-INF/devices, with the short file name tried first and
        // the long one second.
        if (f == null) {
            String subDir = FileUtil.removeSuffix(shortTemplateFileName).toLowerCase()
                    + System.getProperty("file.separator") + "META-INF"
                    + System.getProperty("file.separator") + "devices"
                    + System.getProperty("file.separator")
                    + shortTemplateFileName.toLowerCase();
            f = new File(templateDir, subDir);
            tries.add(f.getAbsolutePath());
            if (!f.isFile() || !f.canRead()) {
                f = null;
            }

        }

        if (f == null) {
            String subDir = FileUtil.removeSuffix(shortTemplateFileName).toLowerCase()
                    + System.getProperty("file.separator") + "META-INF"
                    + System.getProperty("file.separator") + "devices"
                    + System.getProperty("file.separator")
                    + longTemplateFileName.toLowerCase();
            f = new File(templateDir, subDir);

            tries.add(f.getAbsolutePath());
            if (!f.isFile() || !f.canRead()) {
                f = null;
            }
        }

        // Last resort: four classpath paths built with FileUtil.SEPARATOR, tried in array order;
        // each takes the first URL found, and the outer loop stops at the first readable file. A
        // failed candidate is reset to null before the next path, so a leftover f never ends the
        // search early.
        if (f == null) {
            String[] subDirs = new String[]{
                "META-INF" + FileUtil.SEPARATOR + "templates" + FileUtil.SEPARATOR + "devices" + FileUtil.SEPARATOR + longTemplateFileName.toLowerCase(),
                "META-INF" + FileUtil.SEPARATOR + "templates" + FileUtil.SEPARATOR + "devices" + FileUtil.SEPARATOR + shortTemplateFileName.toLowerCase(),
                FileUtil.removeSuffix(shortTemplateFileName).toLowerCase() + FileUtil.SEPARATOR + "META-INF" + FileUtil.SEPARATOR + "devices" + FileUtil.SEPARATOR + longTemplateFileName.toLowerCase(),
                FileUtil.removeSuffix(shortTemplateFileName).toLowerCase() + FileUtil.SEPARATOR + "META-INF" + FileUtil.SEPARATOR + "devices" + FileUtil.SEPARATOR + shortTemplateFileName.toLowerCase()
            };
            for (String subDir : subDirs) {
                try {
                    for (Iterator<URL> i = URLUtil.getURLs(subDir); i.hasNext();) {
                        URL url = i.next();
                        try {
                            f = new File(url.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(url.getPath());
                        }
                        if (f != null) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (f != null) {
                    tries.add(f.getAbsolutePath());
                }
                if (f != null && (!f.isFile() || !f.canRead())) {
                    f = null;
                }
                if (f != null) {
                    break;
                }
            }
        }

        // Failure logs a warning plus every path tried, which shows where a template was expected.
        if (f == null) {
            log.warn("Failed to retrieve template for spec " + spec);
            log.info("Checked locations: " + tries);

        }
        return f;
    }//end getTemplate

    private void loadFromAppDeploy() {
        String s = ApplicationName.getAppDeployDir();
        if (s == null) {
            return;
        }
        File deploy = new File(s);
        String path = "*"
                + System.getProperty("file.separator") + "META-INF"
                + System.getProperty("file.separator") + "devices"
                + System.getProperty("file.separator") + "*";
        List<File> ff = FileUtil.findChilds(deploy, FileUtil.scapeRegex(path), 4);
        for (File f : ff) {
            try {
                if (f.isDirectory()) {
                    continue;
                }
                if (!f.canRead()) {
                    log.warn("Device configuration file: " + f.getAbsolutePath() + " cannot be read.");
                    String msg = "Make sure to apply proper permissions to devices directory: " + FileUtil.parent(f).getAbsolutePath();
                    log.warn(msg);
                    // Besides logging, the permission problem is added to the AdvanNetUtil status
                    // as a boot problem message.
                    AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg), -1);
                    continue;
                }
                log.info("Loading device from file: " + f.getAbsolutePath());
                AliasesFile alias = AliasesFile.fromFile(f);
                addDevices(alias);
            } catch (IOException e) {
                String msg = "Error loading device from file: " + f.getAbsolutePath();
                log.error(msg);
                log.debug("Detailed exception: ", e);
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
            } catch (XMapParseException e) {
                log.error("XML error in device configuration file: " + f.getAbsolutePath());
                log.error(e.getMessage());
                String msg = "Make sure the XML syntax is correct in file: " + f.getAbsolutePath();
                log.error(msg);
                log.debug("Detailed exception: ", e);
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
            } catch (Exception e) {
                // Any other failure, including runtime errors from parsing or from addDevices, is
                // caught here so one bad file cannot stop the loop; it gets the same XML syntax
                // hint.
                e.printStackTrace();
                log.error("Error parsing xml in device configuration file: " + f.getAbsolutePath());
                log.error(e.getMessage());
                String msg = "Make sure the XML syntax is correct in file: " + f.getAbsolutePath();
                log.error(msg);
                log.debug("Detailed exception: ", e);
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
            }
        }



    }

    /**
     * Classpath counterpart of loadFromAppDeploy: parses each META-INF/devices resource URL and
     * hands it to addDevices, reporting I/O and XML errors as boot problems. A URISyntaxException
     * while building an error message propagates to the caller.
     */
    private void loadFromClassPath() throws IOException, URISyntaxException {
        for (Iterator<URL> i = URLUtil.getURLs("META-INF/devices"); i.hasNext();) {
            URL url = i.next();
            try {
                AliasesFile alias = AliasesFile.fromURL(url);
                addDevices(alias);
            } catch (IOException e) {
                String msg = "Error loading device from url: " + url.toURI().toString();
                log.error(msg);
                if (log.isDebugEnabled()) {
                    log.debug("Detailed exception: ", e);
                }
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
            } catch (XMapParseException e) {
                log.error("XML error in device configuration url: " + url.toURI().toString());
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                String msg = "Make sure the XML syntax is correct in url: " + url.toURI().toString();
                log.error(msg);
                log.debug("Detailed exception: ", e);
                AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e), -1);
            }
        }
    }

    /**
     * Registers every Device alias in a parsed file; other aliases are ignored. For each device it
     * finds the comm module, refines the spec from firmware, indexes the device by IP and MAC and
     * marks it STATIC_FILE. Any exception in those steps is logged, yet the device is still stored
     * in devicesByID.
     */
    private void addDevices(AliasesFile alias) {
        Iterator<InitializableBase> aliases = alias.getAliases();
        DeviceDiscoverer dd = DeviceManager.getGlobal().getDeviceDiscoverer();
        while (aliases.hasNext()) {
            InitializableBase ib = aliases.next();
            if (ib instanceof Device) {

                Device d = (Device) ib;
                if (devicesByID.containsKey(d.getID())) {
                    String msg = "Device with id " + d.getID() + " is already loaded. Perhaps there is more than one file with the same device id?";
                    log.warn(msg);
                    AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg), -1);
                }
                try {
                    NetworkDevice nd = null;
                    DeviceSetter ds = null;
                    DeviceSpec forcedSpec = null;
                    boolean ignoreFi = false;
                    // A DeviceSetter with both a static DeviceSpec and static firmware pins its
                    // spec: discovery is given forcedSpec, and ignoreFi later stops firmware and
                    // code from being written onto the spec.
                    if (d instanceof DeviceSetter) {
                        ds = (DeviceSetter) d;
                        if (ds.hasStaticConf(DeviceSpec.class) && ds.getStaticFirmware() != null) {
                            ignoreFi = true;
                            forcedSpec = (DeviceSpec) ds.getStaticConf(DeviceSpec.class);
                        }
                    }
                    // Simulated readers get a FakeNetworkDevice on the device IP and skip
                    // discovery, so nd stays null and the device is indexed by its RF reader IP
                    // below.
                    if (d.getReader() instanceof Simulator) {
                        log.warn("Device[" + d.getID() + "] uses a reader simulator");
                        ds.setReaderNetworkDevice(new FakeNetworkDevice(d.getIP()));
                    } else if (ds != null && ds.ignoreCommModule() || (nd = dd.getNetworkDevice(d.getRFReaderIP(), ignoreFi, forcedSpec)) == null) {
                        log.warn("Couldn't find comm module[" + d.getRFReaderIP() + "] for device[" + d.getID() + "] " + d.getSpec());
                        //Monitor this device!
                        DeviceManager.getGlobal().getMonitor().trackDevice(d);
                    }
                    // Devices that are not DeviceSetters get no spec, network device or config
                    // mode and no IP or MAC entry; they are kept only in devicesByID.
                    if (ds == null) {
                        log.warn("Device[" + d.getID() + "] " + d.getSpec() + " does not accept setting a comm module.");
                    } else {
                        // Firmware from the discovered module takes precedence over the static
                        // firmware from the file.
                        FirmwareInfo fi = (nd != null) ? nd.getFirmwareInfo() : null;

                        if (fi == null) {
                            fi = ds.getStaticFirmware();
                        }

                        // A device without firmware info keeps the spec of its file.
                        if (fi == null) {
                            log.warn("Device[" + d.getID() + "] Unable to resolve the Welmevio product code.");
                        }

                        if (fi != null) {

                            // A spec resolved from firmware replaces the device's; if none
                            // resolves, the device's own spec is kept. With static firmware and a
                            // static spec, ignoreFi is true, so a resolved spec is still set but
                            // its firmware and code are left as they are.
                            DeviceSpec spec = WelmevioProductManager.getGlobal().getManagement().resolve(fi);

                            if (spec != null && ds != null) {
                                ds.setSpec(spec);
                            } else if (spec == null) {
                                spec = d.getSpec();
                            }
                            if (!ignoreFi && spec instanceof DeviceSpecSetter) {
                                ((DeviceSpecSetter) spec).setFirmware(DeviceUtil.createFirmware(fi));
                                ((DeviceSpecSetter) spec).setCode(CodeUtil.parseCode(fi.getWelmevioCode()));
                            }
                        }
                        // With a module, the device is indexed under getEffectiveAddress(nd), or
                        // its RF reader IP when that is void, and under the module's MAC; a MAC
                        // lookup failure only skips the MAC entry.
                        if (nd != null) {
                            String s = this.getEffectiveAddress(nd);
                            if (!ObjectHelper.isVoid(s)) {
                                devicesByIP.put(s, d);
                            } else {
                                if (!ObjectHelper.isVoid(d.getRFReaderIP())) {
                                    devicesByIP.put(d.getRFReaderIP(), d);
                                }
                            }
                            try {
                                this.devicesByMac.put(getEffectiveMacAddress(nd), d);
                            } catch (IOException e) {
                                log.warn("Device[" + d.getID() + "] has not been saved with a MAC address.");
                            }
                            ds.setReaderNetworkDevice(nd);
                        } else {
                            // Without a module (ignored, undiscovered or simulated), the
                            // configured RF reader IP and configured MAC are the only keys.
                            if (!ObjectHelper.isVoid(d.getRFReaderIP())) {
                                devicesByIP.put(d.getRFReaderIP(), d);
                            }
                            if (d instanceof DeviceSetter) {
                                ds = (DeviceSetter) d;
                                if (ds.getConfiguregMacAddress() != null) {
                                    this.devicesByMac.put(NetworkUtil.getMacAddress(ds.getConfiguregMacAddress()), d);
                                }

                            }
                        }
                        // Marks the device as coming from a static file whether or not a module
                        // was found.
                        ds.setDeviceConfig(Device.DeviceConfigMode.STATIC_FILE);
                    }

                } catch (Exception e) {
                    log.error("Exception resolving comm module: " + d.getRFReaderIP() + " Error message: " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                }

                // Stored even when the steps above threw, overwriting any earlier device with the
                // same ID.
                devicesByID.put(d.getID(), d);
            }
        }
    }

    /**
     * Key used by devicesByIP and resolveStatic: a serial device's toString, otherwise the host
     * address of its network address, or null when it has none.
     */
    private String getEffectiveAddress(NetworkDevice nd) {
        if (nd instanceof SerialNetworkDevice) {
            return nd.toString();
        }
        if (nd.getNetwork().getAddress() != null) {
            return nd.getNetwork().getAddress().getHostAddress();
        }
        return null;
    }

    /**
     * For a serial device the key is the MAC that NetworkInfo reports for the eth0 interface,
     * otherwise the module's own MAC normalized by NetworkUtil. resolveStatic looks up the
     * module's own MAC, so for serial devices the two keys match only if they happen to agree;
     * otherwise it falls back to devicesByIP.
     */
    private String getEffectiveMacAddress(NetworkDevice nd) throws IOException {
        if (nd instanceof SerialNetworkDevice) {
            return NetworkInfo.getMacAddress("eth0");
        }
        return NetworkUtil.getMacAddress(nd.getNetwork().getMacAddress());
    }

    /**
     * Loads on first use and returns a read-only iterator over devicesByID values, so remove()
     * throws UnsupportedOperationException. These are the stored instances, not passed through
     * copy() as in resolveStatic.
     */
    public Iterator<Device> getStatic() {
        if (!inited.get()) {
            init();
        }
        return Collections.unmodifiableCollection(devicesByID.values()).iterator();
    }

    /**
     * Returns the device stored for ip if it matches d, by identical canonical class name or else
     * by equal specs; null if either is missing or neither test passes. It does not call init(),
     * so it finds nothing until resolveStatic or getStatic() has loaded the files.
     */
    public Device getStatic(String ip, Device d) {
        Device candidate = devicesByIP.get(ip);
        if (candidate != null && d != null) {
            if (d.getClass().getCanonicalName().equals(candidate.getClass().getCanonicalName())) {
                return candidate;
            } else {
                if (candidate.getSpec() != null && candidate.getSpec().equals(d.getSpec())) {
                    return candidate;
                }
            }
        }
        return null;
    }//end getStatic

}//end class
