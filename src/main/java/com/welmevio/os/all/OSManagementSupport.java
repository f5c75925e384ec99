/*
 * Shared base for OS management implementations. At init it reads a date-setting command template
 * and a time-zone refresh period, and gets a default object cache. Time-zone queries are answered
 * from the JVM default zone. executeCommand resolves a command ID to a command line from a system
 * property or from global configuration. The subclass decides whether extra parameters may be
 * appended and what form the command takes, and OSUtil runs it and processes its output.
 * Monitoring and service lookups return empty lists or null. onInit sets the raw-offset refresh
 * period, so it must run before that cache is relied on.
 */
package com.welmevio.os.all;

import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.os.OSException;
import com.welmevio.os.OSManagement;
import com.welmevio.os.OSService;
import com.welmevio.os.OSUtil;
import com.welmevio.os.io.IOHandler;
import com.welmevio.util.TimeZoneUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cache.ObjectCacheManager;
import net.ihg.util.log.ClassLog;

import sun.management.VMManagement;

@SuppressWarnings("restriction")
public abstract class OSManagementSupport extends InitializableBase implements OSManagement {

    private static final ClassLog log = ClassLog.getClassLog("[OS]");

    /**
     * IO handlers grouped by IO class name; getHandlers looks them up by Class.getName() and gets
     * null when no group exists.
     */
    protected Map<String, Map<String, IOHandler>> ios = new HashMap<String, Map<String, IOHandler>>();

    /**
     * Command template read at init, default "/bin/date ${date}", kept for subclasses.
     */
    protected String setDateCmd;
    private String pid;
    protected ObjectCache<String, Object> cache;
    /**
     * Cached JVM raw offset in milliseconds, and the System.nanoTime of its last refresh; a time
     * of 0 means it was never read.
     */
    int rawOffset = 0;
    long lastRawOffsetAccess = 0;
    /**
     * Refresh period in seconds for the raw-offset cache, default 300.
     */
    private int rawOffsetPeriod;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        setDateCmd = ch.getString("setDateCmd", "/bin/date ${date}");
        rawOffsetPeriod = ch.getInt("rawOffsetPeriod", 300);
        cache = ObjectCacheManager.getNew("DEFAULT", "DEFAULT");
    }


    @Override
    public void setOSTimeZoneFromRegion(String timezoneZone) throws OSException, IOException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public String getOSTimeZoneRFC822() throws OSException, IOException {
        TimeZone def = TimeZone.getDefault();
        // Only the raw offset is used, so daylight saving time does not show in the RFC 822
        // result.
        int offset = def.getRawOffset();

        return DateUtil.offsetToRFC822(offset);
    }

    @Override
    public String getOSTimeZoneTZ(boolean b) throws OSException, IOException {
        TimeZone def = TimeZone.getDefault();
        // The boolean argument is ignored; the ID is that of TimeZoneUtil's alias for the default
        // zone.
        return TimeZoneUtil.getAlias(def).getID();
    }

    @Override
    public int getOSTimeZoneRawOffset() {
        long now = System.nanoTime();
        // Re-reads when the offset was never read or is older than the period. With the default of
        // 300 s, calls within five minutes of the last read get the cached value. Because nanoTime
        // differences are used, wall-clock changes don't affect the timing.
        if (lastRawOffsetAccess == 0 || now - lastRawOffsetAccess > TimeUnit.SECONDS.toNanos(rawOffsetPeriod)) {
            rawOffset = TimeZone.getDefault().getRawOffset();
            lastRawOffsetAccess = now;
        }
        return rawOffset;
    }

    @Override
    public List<String> getOSTimeZones() throws OSException {
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public Map<String, IOHandler> getHandlers(Class ioClass) {
        return ios.get(ioClass.getName());
    }

    /**
     * Resolves the process ID once, via reflection on the runtime MXBean's internal VMManagement,
     * and caches it as a string. Being synchronized, concurrent first calls perform a single
     * lookup. A reflection failure propagates and leaves pid null, so a later call tries again.
     */
    public synchronized String getPID() throws Exception {
        if (pid == null) {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            Field jvm = runtime.getClass().getDeclaredField("jvm");
            jvm.setAccessible(true);
            VMManagement mgmt = (VMManagement) jvm.get(runtime);
            Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
            pid_method.setAccessible(true);

            pid = (new Integer((Integer) pid_method.invoke(mgmt))).toString();
        }
        return pid;
    }

    @Override
    public String executeCommand(String commandID) throws IOException {
        return executeCommand(commandID, null);
    }

    public String executeCommand(String commandID, String params) throws IOException {
        // A system property takes precedence over the global configuration for the same key, e.g.
        // command id "x" reads com.welmevio.os.command.x.
        String key = "com.welmevio.os.command." + commandID;
        String command = System.getProperty(key);
        if (ObjectHelper.isVoid(command)) {
            command = ConfigurationHelper.getGlobal().getString(key);
        }
        if (!ObjectHelper.isVoid(command)) {
            // Parameters are appended after a space only when they are non-empty and the subclass
            // allows them for this command.
            if (!ObjectHelper.isVoid(params) && paramsAllowed(command)) {
                command += " " + params;
            }

            log.info("Executing command: " + command);
            // The subclass returns either a single command string or an argument array; any other
            // type is run through its toString().
            Object o = getRealCommandAndParams(command);
            BufferedReader[] brs = null;
            if (o instanceof String) {
                brs = OSUtil.runOSCommandX((String) o);

            } else if (o instanceof String[]) {
                brs = OSUtil.runOSCommandX((String[]) o);

            } else {
                brs = OSUtil.runOSCommandX(o.toString());
            }

            return OSUtil.processRunOSCommandX(brs);
        } else {
            // An unknown ID, or one configured with an empty value, raises IOException instead of
            // returning a result.
            throw new IOException("COMMAND_ID not found: " + commandID);
        }
    }

    /**
     * Lets subclasses refuse appended parameters for a given resolved command line.
     */
    protected abstract boolean paramsAllowed(String command);

    /**
     * Turns the resolved command line into what OSUtil runs: a String, a String[], or another
     * object used through toString().
     */
    protected abstract Object getRealCommandAndParams(String command);

    @Override
    public List<OIDEntry> getMonitoredData(String oid) throws IOException {
        return Collections.EMPTY_LIST;
    }

    public String getRootOID() {
        return null;
    }

    public List<String> getOIDs() {
        return Collections.EMPTY_LIST;
    }

    public OSService getOSService(String name) {
        return null;
    }
}
