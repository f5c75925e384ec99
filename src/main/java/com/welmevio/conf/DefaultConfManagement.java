/*
 * Loads system mode definitions from XML files found in a configured or derived systems directory,
 * on the classpath and in the application deploy directory, and indexes them by device code. It
 * also reads, writes and deletes the XML files that hold the system configuration and each
 * device's configuration. onInit must run first: it sets the system configuration file, the
 * sibling devices directory and the systems directory, then collects the definition files into
 * aliasesFiles and registers each one through addSystemMode. That registration fills the map from
 * code keys to modes, the specs map and the codes set. Lookups by spec or by code try a key with
 * the product revision, then a key ending in 00, and on a miss search the classpath templates for
 * that spec before trying both keys again. Per-device files live in the devices directory and are
 * named after the formatted MAC, unless the static flag makes every device share one file.
 */
package com.welmevio.conf;

import com.welmevio.kernel.util.KernelUtil;
import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;
import com.welmevio.spec.conf.ConfManagement;
import com.welmevio.spec.conf.DeviceConfig;
import com.welmevio.spec.conf.SystemConfig;
import com.welmevio.spec.conf.SystemMode;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.alias.AliasesFile;
import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.URLUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapParseException;
import net.ihg.util.xmap.XMapUtil;

/**
 * This is basic implementation of Configuration Manager interface.
 * Define two API's for two major things:
 * 1) Device Classes definitions
 * 2) Device Current Configuration
 * @see com.welmevio.spec.conf.ConfManagement
 */
public class DefaultConfManagement extends InitializableBase implements ConfManagement {

    /**
     * Log tag shared by every message of this class; the isDebugEnabled guards around debug calls
     * avoid building message strings when debug output is off.
     */
    private static final ClassLog log = ClassLog.getClassLog("[DEVICE_CONF]");

    /** Define if we should ignore config MAC, and use a fixed value instead */
    protected static Boolean ignoreUserConfigMac = ConfigurationHelper.getGlobal().getBoolean(
            "com.welmevio.device.IgnoreUserConfigMac", false);

    /**
     * Index from code key (see getKey) to system mode; each registered spec adds two entries, one
     * with its product revision and one ending in .00, so a later mode with the same family and
     * product replaces the .00 entry even when its revision differs.
     */
    private Map<String,SystemMode> map = new HashMap<String,SystemMode>();
    /**
     * Each registered spec mapped to a code key; addSystemMode(AliasesFile) also reads these
     * values back through containsValue.
     */
    private Map<DeviceSpec,String> specs = new HashMap<DeviceSpec,String>();

    /**
     * Definition files found during onInit, in load order; files found later by lazy loading are
     * registered directly and are not added here.
     */
    private List<AliasesFile> aliasesFiles = new ArrayList<AliasesFile>();

    /**
     * Every key registered so far, with and without revision; in this class it is read only for
     * the summary log at the end of onInit.
     */
    private Set<String> codes = new HashSet<String>();

    /**
     * Set by onInit; systemsDir may stay null when no usable directory is found, while the system
     * configuration methods call systemConfFile.toURI() and device file names are built under
     * devicesDir, so both are expected to be set by onInit first.
     */
    private File systemsDir,
                 systemConfFile,
                 devicesDir;

    /**
     * This initialize the service, which includes loading from filesystem any
     * system definitions.
     */
    @Override
    public void onInit() {

        if (log.isDebugEnabled()) {log.debug("Device initialization start...");}

        // The base class initializes first; the configuration helper is read only after that call.
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        // The deviceConfigDir setting holds the path of the system configuration file itself, not
        // a directory; ${...} placeholders are replaced from system properties, so with
        // user.home=/home/u the default becomes /home/u/.advannet/conf/systemConf.xml.
        String fileName = StringUtil
                .replaceSystemProperties(ch.getString("deviceConfigDir",
                        "${user.home}/.advannet/conf/systemConf.xml"));

        if (log.isDebugEnabled()) {
            log.debug("onInit() system configuration file: " + fileName);
        }

        systemConfFile = new File(fileName);
        // Device files sit in a devices directory beside that file, e.g.
        // /home/u/.advannet/conf/devices for the default above.
        devicesDir = new File(systemConfFile.getParent(), "devices");

        // A failure to create either directory is only logged; init continues, and later store
        // calls report their own write errors.
        try {
            FileUtil.makeSureDirectoryExists(systemConfFile.getParentFile());
            FileUtil.makeSureDirectoryExists(devicesDir);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // systemsDir
        String tmp = ch.getString("systemsDir");
        // An explicit systemsDir setting wins; if the directory is not a directory or cannot be
        // read, systemsDir is set back to null so that the fallbacks below run.
        if (!ObjectHelper.isVoid(tmp)) {
            systemsDir = new File(tmp);
            if (!systemsDir.isDirectory() || !systemsDir.canRead()) {
                systemsDir = null;
            } else {

                String path = "*" + System.getProperty("file.separator") +
                        "META-INF" + System.getProperty("file.separator") +
                        "systems" + System.getProperty("file.separator") +
                        "*.xml";

                if (log.isDebugEnabled()) log.debug("Device filesystem[" + systemsDir + "] loading...");

                // loadFromCommonFiles reads the systemsDir field, so it must be assigned before
                // this call.
                aliasesFiles.addAll(loadFromCommonFiles(path));
            }
        }

        // if there's no mapping from the main configuration properties file
        if (systemsDir == null) {

            // Fallback order: first the SYSTEMSDIR kernel property, whose directory is scanned for
            // *.xml directly, then the templates/systems folder under the application base
            // directory.
            String sysDir = KernelUtil.getProperty("SYSTEMSDIR");
            String path = "*.xml";
            if (sysDir != null) {

                // This directory is not checked for existence or readability before scanning.
                systemsDir = new File(sysDir);

                if (log.isDebugEnabled()) log.debug("Device filesystem[" + systemsDir + "] loading...");

                aliasesFiles.addAll(loadFromCommonFiles(path));

            } else if(systemsDir == null) {

                // ApplicationName is asked first, then ApplicationNameStatic; when every call
                // gives null, sysDir stays null and new File(null, ...) resolves templates/systems
                // against the working directory.
                sysDir = ApplicationName.getAppBaseDir();
                if (sysDir == null) {
                    sysDir = ApplicationNameStatic.getAppBaseDir();
                    if (sysDir == null) {
                        sysDir = ApplicationNameStatic.getAppBaseDir();
                        log.info("onInit() Application base not defined. Classpath will be used to retreive system definitions.");
                    }
                }

                // For example, a base of /opt/app gives /opt/app/templates/systems.
                systemsDir = new File(sysDir, "templates" + System.getProperty("file.separator") + "systems");

                if (log.isDebugEnabled()) log.debug("Device filesystem[" + systemsDir + "] loading...");

                aliasesFiles.addAll(loadFromCommonFiles(path));

                // At this point aliasesFiles can only hold files from this scan, so an empty list
                // means the directory supplied nothing.
                if (aliasesFiles.size() == 0) {
                    log.warn("No system definitions files found in: " + systemsDir);
                }

            } else {
                if (!systemsDir.isDirectory() || !systemsDir.canRead()) {
                    log.error("onInit() Invalid system definitions dir: " + systemsDir.getAbsolutePath());
                    systemsDir = null;
                }
            }
        }

        // Classpath and deploy definitions are loaded in addition to the directory above; they
        // share one try block, so an exception from the classpath scan also skips the deploy scan.
        try {
            if (log.isDebugEnabled()) log.debug("System classpath loading...");
            aliasesFiles.addAll(loadFromClassPath("META-INF/systems"));

            if (log.isDebugEnabled()) log.debug("System application deploy loading...");

            aliasesFiles.addAll(loadFromAppDeploy("*"
                    + FileUtil.SEPARATOR
                    + "META-INF"
                    + FileUtil.SEPARATOR
                    + "systems"
                    + FileUtil.SEPARATOR
                    + "*"));

        } catch (IOException e) {
            // Only the message goes to the error log; the stack trace appears at debug level.
            log.error(e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Detailed exception: ", e);
            }
        } catch (URISyntaxException e) {
            log.error(e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Detailed exception: ", e);
            }
        }

        // Registration follows list order: directory files, then classpath, then deploy. Because
        // addSystemMode overwrites existing keys, a later source replaces an earlier mode for the
        // same code key. The counter counts files, not modes.
        int counter = 0;
        for (AliasesFile file : aliasesFiles) {
            if (log.isDebugEnabled()) {
                log.debug("Adding device configuration file: " + file.getURL().toString());
            }

            counter++;
            addSystemMode(file);
        }

        if (counter > 0) {
            log.info("Added " + counter + " system modes into the system. Codes [" + codes + "].");
        } else {
            log.info("No system modes preloaded. Claspath will be used for templates lazy-loading");
        }

        if (log.isDebugEnabled()) {log.debug("Device initialization end.");}
    }

    private List<AliasesFile> loadFromCommonFiles(String path) {

        // Returns an empty list when systemsDir is null.
        List<AliasesFile> list = new ArrayList<AliasesFile>();

        if (systemsDir != null) {
            File deploy = systemsDir;
            List<File> childFiles = FileUtil.findChilds(deploy,
                    FileUtil.scapeRegex(path), 4);

            // Each file is handled on its own: directories are skipped, unreadable files and parse
            // failures are logged and posted as boot-problem status messages, and the remaining
            // files still load.
            for (File f : childFiles) {
                try {
                    if (!f.isDirectory()) {
                        if (f.canRead()) {
                            AliasesFile alias = AliasesFile.fromFile(f);
                            list.add(alias);
                        } else {
                            // The status message points to the permissions of the file's parent
                            // directory.
                            log.warn("System configuration file: " + f.getAbsolutePath() + " cannot be read.");
                            String msg = "Make sure to apply proper permissions to systems directory: " + FileUtil.parent(f).getAbsolutePath();
                            log.warn(msg);
                            AdvanNetUtil.getStatus().addMessage(
                                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg),
                                    -1L);
                        }
                    }
                } catch (IOException e) {
                    String msg = "Error loading system definition from file: " + f.getAbsolutePath();
                    log.error(msg);
                    log.debug("Detailed exception: ", e);
                    AdvanNetUtil.getStatus().addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                            -1L);
                } catch (XMapParseException e) {
                    log.error("XML error in system configuration file: " + f.getAbsolutePath());
                    log.error(e.getMessage());
                    String msg = "Make sure the XML syntax is correct in file: " + f.getAbsolutePath();
                    log.error(msg);
                    log.debug("Detailed exception: ", e);
                    AdvanNetUtil.getStatus().addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                            -1L);
                } catch (Exception e) {
                    // This generic catch covers any other failure from AliasesFile.fromFile,
                    // including runtime exceptions, so one bad file does not stop the scan.
                    e.printStackTrace();
                    log.error("Error parsing xml in system configuration file: " + f.getAbsolutePath());
                    log.error(e.getMessage());
                    String msg = "Make sure the XML syntax is correct in file: " + f.getAbsolutePath();
                    log.error(msg);
                    log.debug("Detailed exception: ", e);
                    AdvanNetUtil.getStatus().addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                            -1L);
                }
            }
        }

        return list;
    }

    /**
     * Add a System Mode
     */
    public void addSystemMode(SystemMode mode) {
        // Registers the mode under both code keys of each spec; entries already held for those
        // keys are replaced without notice here, because the override messages come from the
        // AliasesFile variant.
        for (DeviceSpec ds : mode.getDeviceSpecs()) {
            map.put(getKey(ds.getCode(), true), mode);
            map.put(getKey(ds.getCode(), false), mode);

            // The second put replaces the first, so each spec ends up mapped to its .00 key.
            specs.put(ds, getKey(ds.getCode(), true));
            specs.put(ds, getKey(ds.getCode(), false));
        }
    }

    /**
     * Return all the system mode specs
     */
    public Collection<DeviceSpec> getSystemModeSpecs() {
        // Live key view of specs; it changes as later modes register, including through lazy
        // loading.
        return specs.keySet();
    }

    /**
     * Return the system mode for a given device spec
     */
    @Override
    public SystemMode getSystemModeForSpec(DeviceSpec spec) {

        // Exact revision first; the .00 key then matches any revision of the same family and
        // product and returns whichever such mode registered last. Example: with only a mode for
        // revision 01 loaded, a spec of revision 03 misses its own key and gets that mode through
        // the .00 key.
        SystemMode sm = map.get(getKey(spec.getCode(),true));
    
        if (sm == null) {
            sm = map.get(getKey(spec.getCode(),false));
        }

        // if system mode is not found lazy (just-in-time) loading is enabled
        if (sm == null) {

            // On a miss, the classpath templates for this spec are registered into the shared maps
            // and both keys are tried again; null is returned when no template supplies the code.
            lazyAddFromClasspath(spec);

            sm = map.get(getKey(spec.getCode(),true));
            if (sm == null) {
                sm = map.get(getKey(spec.getCode(),false));
            }
        }

        return sm;
    }

    /**
     * Same two-key lookup and lazy loading as the spec variant, but starting from a code; the spec
     * used for loading is resolved with CodeUtil.resolveSpec.
     */
    public SystemMode getSystemModeForSpec(WelmevioCode code) {

        SystemMode sm = map.get(getKey(code,true));
        if (sm == null) {
            sm = map.get(getKey(code,false));
        }

        // If system mode is not found, lazy (just-in-time) loading is enabled
        if (sm == null) {

            try {
                // If the code cannot be resolved, the error is logged and nothing is loaded, so
                // the retry below finds only what the maps already held.
                lazyAddFromClasspath(CodeUtil.resolveSpec(code));
            } catch (WelmevioCodeException e) {
                log.error("", e);
            }

            sm = map.get(getKey(code,true));
            if (sm == null) {
                sm = map.get(getKey(code,false));
            }
        }

        return sm;
    }

    private void lazyAddFromClasspath(DeviceSpec spec) {

        try {

            // Two template names are tried under META-INF/templates/systems: the complete code of
            // the spec, then the family-release-series name from getSystemName. Every classpath
            // resource found under either name is registered, complete-code files first, so a
            // name-based file with the same key wins.
            List<AliasesFile> files = new ArrayList<AliasesFile>();

            // Try a full code 0000.0000.0000
            List<AliasesFile> tmp = loadFromClassPath("META-INF/templates/systems/"
                    + spec.getCode().getCompleteCode()
                    + ".xml");
            if (tmp != null) {
                files.addAll(tmp);
            }

            // Try a family-release-series name
            tmp = loadFromClassPath("META-INF/templates/systems/" + getSystemName(spec) + ".xml");
            if (tmp != null) {
                files.addAll(tmp);
            }

            if (files.size() > 0) {
                for (AliasesFile file : files) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding device configuration file: " + file.getURL().toString());
                    }
                    addSystemMode(file);
                }
            }

        } catch (IOException e) {
            // Scan exceptions are only printed; the caller's retry then sees whatever the maps
            // hold.
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate a friendly name from a device spec
     */
    private String getSystemName(DeviceSpec spec) {
        // Builds family-series when ObjectHelper.isVoid reports the release as void, else
        // family-release-series; e.g. family A, release R and series S give A-R-S, and with a void
        // release they give A-S.
        String r = spec.getRelease();

        if(ObjectHelper.isVoid(r)) {
            return spec.getFamily() + "-" + spec.getSeries();
        }

        return spec.getFamily() + "-" + spec.getRelease() + "-" + spec.getSeries();
    }

    private List<AliasesFile> loadFromAppDeploy(String path) {

        List<AliasesFile> list = new ArrayList<AliasesFile>();

        // The deploy directory comes from ApplicationName, else from ApplicationNameStatic; with
        // neither, nothing is scanned and the list is empty.
        String s = ApplicationName.getAppDeployDir();
        if (s == null) {
            s = ApplicationNameStatic.getAppDeployDir();
        }
        
        if (s != null) {
            File deploy = new File(s);
            List<File> childFiles = FileUtil.findChilds(deploy,
                    FileUtil.scapeRegex(path), 4);

            // Same per-file handling as loadFromCommonFiles: directories are skipped, unreadable
            // or failing files are reported as boot problems, and the rest are loaded.
            for (File f : childFiles) {
                try {
                    if (!f.isDirectory()) {
                        if (f.canRead()) {
                            AliasesFile alias = AliasesFile.fromFile(f);
                            list.add(alias);
                        } else {
                            log.warn("Device configuration file: " + f.getAbsolutePath() + " cannot be read.");
                            String msg = "Make sure to apply proper permissions to devices directory: " + FileUtil.parent(f).getAbsolutePath();
                            log.warn(msg);
                            AdvanNetUtil.getStatus().addMessage(
                                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg),
                                    -1L);
                        }
                    }
                } catch (IOException e) {
                    String msg = "Error loading device from file: " + f.getAbsolutePath();
                    log.error(msg);
                    if (log.isDebugEnabled()) {
                        log.debug("Detailed exception: ", e);
                    }
                    AdvanNetUtil.getStatus().addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                            -1L);
                } catch (XMapParseException e) {
                    log.error("XML error in device configuration file: " + f.getAbsolutePath());
                    log.error(e.getMessage());
                    String msg = "Make sure the XML syntax is correct in file: " + f.getAbsolutePath();
                    log.error(msg);
                    log.debug("Detailed exception: ", e);
                    AdvanNetUtil.getStatus().addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                            -1L);
                } catch (Exception e) {
                    log.error("Error parsing xml in device configuration file: " + f.getAbsolutePath());
                    log.error(e.getMessage());
                    String msg = "Make sure the XML syntax is correct in file: " + f.getAbsolutePath();
                    log.error(msg);
                    log.debug("Detailed exception: ", e);
                    AdvanNetUtil.getStatus().addMessage(
                            AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                            -1L);
                }
            }
        }

        return list;
    }

    private List<AliasesFile> loadFromClassPath(String path) throws IOException, URISyntaxException {
        List<AliasesFile> list = new ArrayList<AliasesFile>();
        // Every resource URL that URLUtil.getURLs yields for the path is parsed, so the same path
        // present in several classpath entries produces one file each.
        Iterator<URL> urls = URLUtil.getURLs(path);
        AliasesFile alias;
        while (urls.hasNext()) {
            URL url = urls.next();
            // IOException and XMapParseException are reported per URL and the loop continues; the
            // url.toURI() calls inside the handlers can throw URISyntaxException, which leaves
            // this method and drops the files gathered so far, and uncaught runtime exceptions
            // propagate as well.
            try {
                alias = AliasesFile.fromURL(url);
                list.add(alias);
            } catch (IOException e) {
                String msg = "Error loading device from url: " + url.toURI().toString();
                log.error(msg);
                if (log.isDebugEnabled()) {
                    log.debug("Detailed exception: ", e);
                }
                AdvanNetUtil.getStatus().addMessage(
                        AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                        -1L);
            } catch (XMapParseException e) {
                log.error("XML error in device configuration url: " + url.toURI().toString());
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                String msg = "Make sure the XML syntax is correct in url: " + url.toURI().toString();
                log.error(msg);
                log.debug("Detailed exception: ", e);
                AdvanNetUtil.getStatus().addMessage(
                        AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_BOOT_PROBLEM, msg, e),
                        -1L);
            }
        }
        return list;
    }

    private void addSystemMode(AliasesFile alias) {
        
        
        // Only SystemMode aliases are registered; other InitializableBase entries in the file are
        // ignored.
        Iterator<InitializableBase> aliases = alias.getAliases();
        while (aliases.hasNext()) {
            InitializableBase ib = aliases.next();
            if (ib instanceof SystemMode) {

                SystemMode sm = (SystemMode) ib;
                // The source URL recorded here is what the override messages below print for the
                // new mode and the current mode.
                if (sm instanceof DefaultSystemMode) {
                    ((DefaultSystemMode)sm).setSource(alias.getURL().toString());
                }
                
                for (DeviceSpec ds : sm.getDeviceSpecs()) {

                    // A null spec is logged and left out of the override checks and the codes set.
                    if (ds == null) {
                        log.warn("DeviceSpec not defined:" + sm);
                        continue;
                    }

                    // An existing mode under the same revision key is reported as an informational
                    // status message; the new mode still replaces it when addSystemMode(sm) runs
                    // below.
                    if (map.containsKey(getKey(ds.getCode(), true))) {
                        SystemMode tmp = map.get(getKey(ds.getCode(), true));
                        String msg = "System mode with id " + sm.getID() + " is already loaded. System definitions will be overriden, make sure this is the intened behaviour. New system definitions will be loaded from: " + sm.getSource();
                        msg += System.getProperty("line.separator") + "Current system mode loaded from: " + tmp.getSource();
                        log.info(msg);
                        AdvanNetUtil.getStatus().addMessage(
                                AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, msg),
                                -1L);
                    }

                    if (specs.containsValue(getKey(ds.getCode(), true))) {
                        SystemMode tmp = map.get(getKey(ds.getCode(), true));
                        String msg = "System mode with device spec " + ds + " is already loaded. System definitions will be overriden, make sure this is the intened behaviour. New system definitions will be loaded from: " + sm.getSource();
                        msg += System.getProperty("line.separator") + "Current system mode loaded from: " + tmp.getSource();
                        log.info(msg);
                        AdvanNetUtil.getStatus().addMessage(
                                AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INFO, msg),
                                -1L);
                    }

                    // Both keys go into codes, which onInit prints after preloading.
                    codes.add(getKey(ds.getCode(), true));
                    codes.add(getKey(ds.getCode(), false));
                }
                // Registration comes after the checks so that the messages above can still read
                // the mode currently held for the key.
                addSystemMode(sm);
                if (log.isDebugEnabled()) {
                    log.debug("SystemMode[" + sm.getID() + "] added.");
                }
            }
        }
    }

    /**
     * Example: family code 12, product code 34 and revision 2 give 12.34.2 with the revision and
     * 12.34.00 without it; the parts are joined as returned, with no padding here.
     */
    private String getKey(WelmevioCode code, boolean useRevision) {
        if (useRevision) {
            return code.getFamilyCode() + "." + code.getProductCode()
                    + "." + code.getProductRevision();
        } else {
            return code.getFamilyCode() + "." + code.getProductCode()
                    + ".00";
        }
    }

    public Collection<SystemMode> getSystemModes() {
        // Live values view of map; a mode appears once for every key it is stored under, so the
        // same mode can appear several times.
        return map.values();
    }

    /**
     * Load System configuration file
     */
    @Override
    public synchronized SystemConfig loadSystemConfig() {

        // Synchronized on this instance together with storeSystemConfig, so a load and a store of
        // the system file by one instance do not interleave.
        DefaultSystemConfig systemConfig = null;

        try {
            // The object is created before loading, so after a ClassCastException, parse error or
            // IOException the method still returns it rather than null.
            systemConfig = new DefaultSystemConfig();
            XMapUtil.loadFromURL(systemConfFile.toURI().toURL(), systemConfig);
        } catch (ClassCastException e) {
            e.printStackTrace();
            log.error("loadSystemConfig() ClassCastException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to load system configuration from file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (XMapParseException e) {
            log.error("loadSystemConfig() XMapParseException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to load system configuration from file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException yields a fresh config stamped with the running status
            // version, ready to be persisted; this catch has to precede the IOException catch
            // because FileNotFoundException is a subclass of IOException.
            if (log.isDebugEnabled()) {
                log.debug("System configuration file does not exist. Will be created as soon as configuration is persisted.");
            }
            systemConfig = new DefaultSystemConfig();
            systemConfig.setVersion(AdvanNetUtil.getStatus().getVersion());
        } catch (IOException e) {
            log.error("loadSystemConfig() IOException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to load system configuration from file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        }

        return systemConfig;
    }

    /**
     * Store System configuration file
     */
    public synchronized void storeSystemConfig(SystemConfig systemConfig) {
        // Both name arguments are SYSTEM_CONFIG; failures are logged and posted as internal-error
        // status messages, and the caller receives no indication of them.
        try {
            XMapUtil.storeToURL(systemConfFile.toURI().toURL(), systemConfig, "SYSTEM_CONFIG", "SYSTEM_CONFIG");
        } catch (MalformedURLException e) {
            log.error("storeSystemConfig() MalformedURLException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store system configuration to file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (IOException e) {
            log.error("storeSystemConfig() IOException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store system configuration to file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (XMapDumpException e) {
            log.error("storeSystemConfig() XMapDumpException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store system configuration to file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (URISyntaxException e) {
            log.error("storeSystemConfig() URISyntaxException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store system configuration to file: "
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        }
    }

    public boolean resetSystemConfig() {
        try {
            // Returns true once FileUtil.deleteFile completes without an IOException, and false
            // after reporting one.
            FileUtil.deleteFile(systemConfFile);
            return true;
        } catch (IOException e) {
            log.error("resetSystemConfig() IOException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable reset configuration: " 
                                    + systemConfFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
            return false;
        }
    }

    @Override
    public DeviceConfig loadDeviceConfig(byte[] mac) {

        DefaultDeviceConfig deviceConfig = null;

        // Unlike the system configuration, a missing or unreadable device file yields null rather
        // than a fresh object.
        File deviceFile = getDeviceFile(mac);
        if (!deviceFile.exists()) {
            return null;
        }
        if (!deviceFile.canRead()) {
            // The first argument joins the class name, the formatted MAC and READ_ERROR, so it
            // differs for each device.
            String macText = NetworkUtil.toFormattedString(mac, true);
            LogUtil.logWithFrequency(this.getClass()
                    .getName()
                    + macText
                    + "READ_ERROR"
                    , 200
                    , log
                    , ""
                    , 2);
            return null;
        }

        try {
            // As with the system file, the object is created before loading and returned even
            // after a load error; a FileNotFoundException can still occur if the file disappears
            // after the exists check, and it gives a fresh empty config.
            deviceConfig = new DefaultDeviceConfig();
            XMapUtil.loadFromURL(deviceFile.toURI().toURL(), deviceConfig);
        } catch (ClassCastException e) {
            e.printStackTrace();
            log.error("loadDeviceConfig() ClassCastException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                            "Unable to load device configuration from file: "
                                    + deviceFile.getAbsolutePath() + ". Message: "
                                    + e.getMessage()), 0L);
        } catch (XMapParseException e) {
            log.error("loadDeviceConfig() XMapParseException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                            "Unable to load device configuration from file: "
                                    + deviceFile.getAbsolutePath() + ". Message: "
                                    + e.getMessage()), 0L);
        } catch (FileNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("Device configuration file does not exist. Will be created as soon as configuration is persisted.");
            }
            deviceConfig = new DefaultDeviceConfig();
        } catch (Exception e) {
            log.error("loadDeviceConfig() Unable to load device configuration from file: "
                        + deviceFile.getAbsolutePath() + ". Message: "
                        + e.getMessage(), e);
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR,
                            "Unable to load device configuration from file: "
                                    + deviceFile.getAbsolutePath() + ". Message: "
                                    + e.getMessage()), 0L);
        }
        return deviceConfig;
    }

    public boolean storeDeviceConfig(DeviceConfig config) {
        // A null MAC is refused with false, because the file name is built from it.
        byte[] mac = config.getMac();
        if (mac == null) {
            log.warn("Device configuration cannot be saved. Device does not have a MAC address");
            return false;
        }

        File deviceFile = getDeviceFile(mac);

        try {
            // config.toXMap() is what gets written, with DEVICE_CONFIG for both names; the method
            // returns true only when the write completes, and every handled failure falls through
            // to return false.
            XMapUtil.storeToURL(deviceFile.toURI().toURL(), config.toXMap(), "DEVICE_CONFIG", "DEVICE_CONFIG");
            return true;
        } catch (MalformedURLException e) {
            log.error("storeDeviceConfig() MalformedURLException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store device configuration to file: "
                                    + deviceFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (IOException e) {
            log.error("storeDeviceConfig() IOException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store device configuration to file: "
                                    + deviceFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (XMapDumpException e) {
            log.error("storeDeviceConfig() XMapDumpException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store device configuration to file: "
                                    + deviceFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        } catch (URISyntaxException e) {
            log.error("storeDeviceConfig() URISyntaxException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable to store device configuration to file: "
                                    + deviceFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
        }
        return false;
    }

    public boolean resetDeviceConfig(byte[] mac) {

        // With ignoreUserConfigMac set, this deletes the one shared file whatever MAC is passed.
        File deviceFile = getDeviceFile(mac);

        try {
            FileUtil.deleteFile(deviceFile);
            return true;
        } catch (IOException e) {
            log.error("resetDeviceConfig() IOException: " + e.getMessage());
            if (log.isDebugEnabled()) {log.debug("", e);}
            AdvanNetUtil.getStatus().addMessage(
                    AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, 
                            "Unable reset device configuration: "
                                    + deviceFile.getAbsolutePath() 
                                    + ". Message: " + e.getMessage()), 0L);
            return false;
        }
    }

    private File getDeviceFile(byte[] macBytes) {
        String mac = null;
        // The flag is read once from the global configuration when the class loads; when it is
        // true, every MAC maps to the same file name, so all devices load, store and reset one
        // shared configuration file.
        if (ignoreUserConfigMac) {
            mac = "00_00_00_00_00_00";
        } else {
            // Example: a MAC formatted with '_' as 00_1A_2B_3C_4D_5E gives
            // device_00_1A_2B_3C_4D_5E.xml under devicesDir.
            mac = NetworkUtil.toFormattedString(macBytes, true, '_');
        }
        return new File(devicesDir, "device_" + mac + ".xml");
    }
}
