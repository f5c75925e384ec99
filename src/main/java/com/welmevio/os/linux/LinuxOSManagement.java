/*
 * Manages a Linux host: onInit builds IO handlers and sensor listeners from configuration, injects
 * sensors and hysteresis, wires listeners to handlers, starts those marked to start on boot, and
 * registers with monitor management. Time zone work runs configurable shell commands: the zone
 * list is read once from the zoneinfo tree, while the current zone values are cached and re-read
 * after a check period or when setting a zone forces it. Date setting and reboot also run
 * configured commands, and monitoring data comes from a lazily created SNMP handler.
 */
package com.welmevio.os.linux;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.framework.spec.hw.HysteresisManager;
import com.welmevio.framework.spec.monitor.MonitorManagement;
import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.framework.spec.monitor.SNMPHandler;
import com.welmevio.framework.spec.monitor.SNMPManager;
import com.welmevio.framework.spec.oid.OIDConstants;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.OSException;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSService;
import com.welmevio.os.OSUtil;
import com.welmevio.os.all.OSManagementSupport;
import com.welmevio.os.io.IOHandler;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.os.io.SensorHandler;
import com.welmevio.os.io.SensorHandler.SensorHandlerListener;
import com.welmevio.os.io.SensorHandlerSetter;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.util.TimeZoneUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.EnumUtil;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class LinuxOSManagement extends OSManagementSupport {

	/**
	 * Argument layout for the date command: two digits each for month, day, hour and minute, a
	 * four-digit year, then a dot and two-digit seconds.
	 */
	private static final String LINUX_DATE_COMMAND_IN_FORMAT = "MMddHHmmyyyy.ss";
	private static ClassLog log = ClassLogFactory.getLog("[LINUX]");

	/**
	 * Top-level zoneinfo entries skipped when listing zones, matched by exact name.
	 */
	private final String[] FILTER_OUT = {"posix", "right"};
	private String rebootCommand;
	/**
	 * Listeners from configuration, grouped under the key id + "?" + handlerType, for example
	 * "t1?temp", which onInit later splits apart again to find the handler.
	 */
	Map<String, Collection<SensorHandlerListener>> sensorListeners = new HashMap<String, Collection<SensorHandlerListener>>();
	
	private List<String> timeZones;
	private String zoneInfoDir;
	private String zoneInfoCommand;
	private String secondZoneInfoCommand;
	private String getTimezoneCommand;
	/**
	 * nanoTime of the last OS read of the RFC822 value; while the cache holds a value, a new read
	 * waits until the check period has passed since this stamp.
	 */
	private long lastTimeZoneCheck = 0;
	private long lastTimeZoneTZCheck = 0;
	/**
	 * Check period from the global setting, 30 seconds by default, which is 30,000,000,000
	 * nanoseconds.
	 */
	private long timeZoneCheckPeriodNanos = TimeUnit.SECONDS.toNanos(ConfigurationHelper.getGlobal().getIntX("com.welmevio.linux.TimeZoneCheckPeriod", "com.welmevio.linux.TimeZoneCheckPeriod", 30));

	/**
	 * Order matters: listeners are collected first and handlers second, and only then wired,
	 * because wiring looks up both maps; a handler that no configured listener points at is never
	 * started here.
	 */
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		this.zoneInfoDir = ch.getString("zoneInfoDir", "/usr/share/zoneinfo");
		this.zoneInfoCommand = ch.getString("zoneInfoCommand", "ln -sf ${id} /etc/localtime");
		this.secondZoneInfoCommand = ch.getString("secondZoneInfoCommand", "echo '${id}' > /etc/timezone");
		this.getTimezoneCommand = ch.getString("getTimezoneCommand", "date +%z");
		this.getTimezoneCommand2 = ch.getString("getTimezoneCommand2", "timedatectl | grep 'Time zone' | awk '{print $3}'");
		this.rebootCommand = ch.getString("rebootCommand");

		// Each entry creates one listener instance; entries with the same id and handlerType
		// accumulate in one collection.
		List<Map> l = ch.getList("sensorListeners", "sensorListener");
		if (l != null) {
			for (Map m : l) {
				String id = (String) m.get("id");
				String type = (String) m.get("handlerType");
				String key = id + "?" + type;
				SensorHandlerListener shl = (SensorHandlerListener) ClassFactoryManager.getGlobal().getInstance(m);
				Collection<SensorHandlerListener> c = sensorListeners.get(key);
				if (c == null) {
					c = new ArrayList<SensorHandlerListener>();
					sensorListeners.put(key, c);
				}
				c.add(shl);
			}
		}

		l = ch.getList("ios", "io");
		if (l != null) {
			for (Map m : l) {
				IOHandler handler = (IOHandler) ClassFactoryManager.getGlobal().getInstance(m);
				String type = (String) m.get("handlerType");
				String id = (String) m.get("id");
				
				//inject the configured sensor into the handler
				Map sensorMap = (Map) m.get("sensor");
				// Sensor injection only reaches handlers implementing SensorHandlerSetter; the
				// chip is optional and stays null when no chip map is given.
				if (sensorMap != null) {
					String sensorId = ObjectHelper.getString("id", sensorMap, null);
					String sensorType = ObjectHelper.getString("type", sensorMap, null);
					SensorCalculation chip = null;
					Map chipMap = (Map) sensorMap.get("chip");
					if (chipMap != null) {
						chip = (SensorCalculation) ClassFactoryManager.getGlobal().getInstance(chipMap);
					}
					Sensor.SENSOR_TYPE sType = EnumUtil.getEnumForString(Sensor.SENSOR_TYPE.class, sensorType);
					if (handler instanceof SensorHandlerSetter) {
						((SensorHandlerSetter) handler).setSensor(new SensorImpl(sensorId, sType, chip));
					}
				}
				//inject the configured hysteresis into the handler
				Map hysMap = (Map) m.get("hysteresis");
				if (hysMap != null) {
					// The hysteresis is looked up by its hysType name; a name the manager does not
					// know leaves the handler without one.
					String s = (String) hysMap.get("hysType");
					Hysteresis hys = HysteresisManager.getGlobal().getHysteresis(s);
					if (hys != null && handler instanceof SensorHandlerSetter) {
						((SensorHandlerSetter) handler).setHysteresis(hys);
					}
				}

				Map<String, IOHandler> mm = ios.get(type);
				if (mm == null) {
					mm = new HashMap<String, IOHandler>();
					ios.put(type, mm);
				}
				// Handler ids are unique per type: the first configured handler is kept, and later
				// duplicates are only logged.
				if (mm.containsKey(id)) {
					log.warn("Duplicated IO handler id[" + id + "] for type: " + type);
				} else {
					mm.put(id, handler);
				}
			}
		}

		// Each listener is registered with its handler; for handlers flagged startOnBoot, init and
		// start run once for each listener attached, and an IOException is logged without stopping
		// the loop.
		for (String key : sensorListeners.keySet()) {
			for (SensorHandlerListener ss : sensorListeners.get(key)) {
				String id = StringUtil.getFirstPart(key, "?");
				String handlerType = StringUtil.getLastPart(key, "?");
				Map<String, IOHandler> handlers = ios.get(handlerType);
				// Keys whose type or id has no configured handler, or whose handler is not a
				// SensorHandler, are skipped silently.
				if (handlers != null) {
					IOHandler handler = handlers.get(id);
					if (handler instanceof SensorHandler) {
						SensorHandler sh = (SensorHandler) handler;
						sh.registerListener(ss, null);
						if (sh.startOnBoot()) {
							try {
								sh.init();
								sh.start();
							} catch (IOException e) {
								log.error("Unable to start sensor handler: " + sh.getId());
							}
						}
					}
				}
			}
		}

		//register with the monitor management, if available
		MonitorManagement mm = AdvanNetManager.getGlobal().getMonitorManagement();
		if (mm != null)
			mm.register(this);
		
	}

	public LinuxOSManagement() {
		super();
	}

	/**
	 * Runs the configured reboot command and logs its output; a failure to launch is logged and
	 * the method returns normally.
	 */
	public void reboot() {
		BufferedReader br = null;
		try {
			br = OSUtil.runOSCommand(this.rebootCommand);
		} catch (IOException e) {
			log.error("reboot() error executing reboot command.", e);
		}
		if (br != null) {
			try {
				String s = FileUtil.readerToString(br);
				log.error("reboot() OS message: " + s);
			} catch (IOException e) {
				log.warn("Unable to parse reboot command response.", e);
			}
		}
	}

	/**
	 * Takes an id such as Europe/Andorra, which must appear in getOSTimeZones, and with the
	 * defaults runs ln -sf /usr/share/zoneinfo/Europe/Andorra /etc/localtime, then writes the bare
	 * id to /etc/timezone; any text on a command's error stream aborts with OSException. A void id
	 * returns without doing anything.
	 */
	public void setOSTimeZoneFromRegion(String id) throws OSException, IOException{
		if (ObjectHelper.isVoid(id)) return;
		if (!getOSTimeZones().contains(id))
			throw new OSException("INVALID_TIMEZONE " + id);
		Map params=new HashMap();
		params.put("id", zoneInfoDir+"/"+id);
		String cmd=StringUtil.replaceProperties(zoneInfoCommand, params);
		BufferedReader[] br=OSUtil.runOSCommandX(cmd);
		String error= FileUtil.readerToString(br[1]);
		if(!ObjectHelper.isVoid(error))
			throw new OSException("Error executing: "+cmd+". Message: "+error);
		
		params.clear();
		params.put("id", id);
		// Runs through /bin/sh -c so that a shell interprets the output redirection in the default
		// template.
		String[] cmd2={"/bin/sh", "-c", StringUtil.replaceProperties(secondZoneInfoCommand, params)};
		BufferedReader[] br2=OSUtil.runOSCommandX(cmd2);
		String error2= FileUtil.readerToString(br2[1]);
		if(!ObjectHelper.isVoid(error2))
			throw new OSException("Error executing: "+cmd2+". Message: "+error2);
		
		// The JVM default zone and all three cached values are refreshed only after both OS
		// commands succeed, so the forced reads see the new setting.
		TimeZone.setDefault(TimeZone.getTimeZone(id));
		_getOSTimeZoneRFC822(true);
		_getOSTimeZoneTZ(true, true);
		_getOSTimeZoneTZ(true, false);
	}
	
	/**
	 * Builds the list on the first call and returns the same list afterwards. For example, a
	 * top-level file UTC gives UTC, Europe/Andorra comes from two levels and
	 * America/Argentina/Buenos_Aires from three, and third-level entries are added by name whether
	 * they are files or directories. The zoneinfo directory must exist and be readable, because
	 * the listFiles results are iterated directly.
	 */
	public synchronized List<String> getOSTimeZones() throws OSException{
		if(this.timeZones==null){
			this.timeZones=new ArrayList<String>();
			File f=new File(this.zoneInfoDir);
			for(File subdir:f.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					for(String s:FILTER_OUT){
						if(s.equals(name)) return false;
					}
					return true;
				}
			})){
				if(subdir.isDirectory()){
					for(File subdir2: subdir.listFiles()){
						if(subdir2.isDirectory()){
							for(File subdir3: subdir2.listFiles()){
								timeZones.add(subdir.getName()+"/"+subdir2.getName()+"/"+subdir3.getName());
							}
						}else{
							timeZones.add(subdir.getName()+"/"+subdir2.getName());
						}
					}
				}else{
					timeZones.add(subdir.getName());
				}
			}
		}
		return this.timeZones;
	}

	private String getTimezoneCommand2;
	public String getOSTimeZoneTZ(boolean onlyCanonical) throws OSException, IOException {
		return _getOSTimeZoneTZ(false, onlyCanonical);
	}
	
	/**
	 * Returns the alias of getTimezoneCommand2's trimmed output; onlyCanonical only selects which
	 * of two cache keys is used, and both keys share lastTimeZoneTZCheck, so refreshing one also
	 * restarts the period for the other.
	 */
	private String _getOSTimeZoneTZ(boolean force, boolean onlyCanonical) throws OSException, IOException {
		String zone = (String) cache.get("LINUX.OSTimeZoneTC." + onlyCanonical);
		long now = System.nanoTime();

		// A new read happens when the cache has no value, when force is set, or when more than the
		// check period has passed since the last read, for example 31 seconds after it with the
		// 30-second default.
		if (zone == null || force || now - lastTimeZoneTZCheck > timeZoneCheckPeriodNanos) {
			String[] cmd = {"/bin/sh", "-c", this.getTimezoneCommand2};
			BufferedReader[] brs = OSUtil.runOSCommandX(cmd);
			String tmp = OSUtil.processRunOSCommandX(brs);
			zone = TimeZoneUtil.getAlias(StringUtil.btrim(tmp, "\n"));
			// Cached with a lifetime value of 5*60*60*1000 = 18,000,000, independent of the check
			// period.
			cache.put("LINUX.OSTimeZoneTC." + onlyCanonical, zone, 5 * 60 * 60 * 1000);
			lastTimeZoneTZCheck = now;
		}
		return zone;
	}

	public String getOSTimeZoneRFC822() throws OSException, IOException {
		return _getOSTimeZoneRFC822(false);
	}
	
	/**
	 * Same refresh rule as the TZ variant, but it runs getTimezoneCommand directly, trims newlines
	 * and passes the result through replace.
	 */
	private String _getOSTimeZoneRFC822(boolean force) throws OSException, IOException {
		String zone = (String) cache.get("LINUX.OSTimeZoneRFC822");
		long now = System.nanoTime();
		
		if (zone == null || force || now - lastTimeZoneCheck > timeZoneCheckPeriodNanos) {
			BufferedReader[] brs = OSUtil.runOSCommandX(getTimezoneCommand);
			String tmp = OSUtil.processRunOSCommandX(brs);
			tmp = StringUtil.btrim(tmp, "\n");
			zone = replace(tmp);
			cache.put("LINUX.OSTimeZoneRFC822", zone, 5 * 60 * 60 * 1000);
			lastTimeZoneCheck = now;
		}
		return zone;
	}

	/**
	 * Formats the date with the layout above, substitutes it for the date property of setDateCmd
	 * and runs the command; failure is detected only by the word cannot in the output, and any
	 * other output is ignored.
	 */
	public void setDateTime(Date date) throws OSException, IOException {
		// date format: MMddHHmmyyyy.ss
		String dateParameter = DateUtil.toNiceDateString(date, LINUX_DATE_COMMAND_IN_FORMAT);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("date", dateParameter);
		String realCmd = StringUtil.replaceProperties(setDateCmd, properties);
		String result = OSUtil.processRunOSCommandX(OSUtil.runOSCommandX(realCmd));
		if (result.indexOf("cannot") != -1) {
			throw new IOException("Error setting date/time from: " + date + " Error msg: " + result);
		}
	}

	/**
	 * Maps CEST to CET and returns anything else unchanged; the default date +%z prints a numeric
	 * offset such as +0200, so this only matters for configured commands that print abbreviations.
	 */
	private String replace(String zone) {
		if ("CEST".equals(zone))
			return "CET";
		
		return zone;
	}

	/**
	 * Manual check: both pattern matches print true, then it lists the zones, prints the offset
	 * and changes the host zone to Europe/Andorra.
	 */
	public static void main(String[] args) {
		try {
			Pattern tagFilterPattern = Pattern.compile("^c37a.*$");
			System.out.println("" + tagFilterPattern.matcher("c37a").matches());
			System.out.println("" + tagFilterPattern.matcher("c37a00").matches());
			System.out.println(OSManager.getGlobal().getOSManagement().getOSTimeZones());
			System.out.println(OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822());
			OSManager.getGlobal().getOSManagement().setOSTimeZoneFromRegion("Europe/Andorra");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every command is wrapped in /bin/sh -c, so pipes and redirects in it are handled by the
	 * shell.
	 */
	protected Object getRealCommandAndParams(String command) {
		return new String[]{"/bin/sh", "-c", command};
	}

	/**
	 * A plain substring test on the lower-cased command, so chmod passes while format or RM -f are
	 * refused.
	 */
	protected boolean paramsAllowed(String command) {
		//linux allows params, but commands containing "rm" are rejected
		return command.toLowerCase().indexOf("rm") == -1;
	}
	
	private SNMPHandler snmpHandler;

	@Override
	public List<OIDEntry> getMonitoredData(String oid) throws IOException {
		// The handler is created on the first call and then reused; if the address lookup throws,
		// the field stays null and the next call tries again.
		if (this.snmpHandler == null) {
			// The agent and community come from the "snmpAddress" and "snmpCommunity" settings
			ConfigurationHelper ch = getConfigurationHelper();
			Map options = new HashMap();
			options.put("COMMUNITY_PASS", ch.getStringX("snmpCommunity", "com.welmevio.snmp.Community", "secret"));
			this.snmpHandler = SNMPManager.getGlobal().getHandler(InetAddress.getByName(ch.getStringX("snmpAddress", "com.welmevio.linux.SNMPAddress", "192.168.7.2")), options);
		}
		return this.snmpHandler.getData(oid);
	}

	@Override
	public String getRootOID() {
		return OIDConstants._ucdavis.toOIDString();
	}

	@Override
	public List<String> getOIDs() {
		return OIDConstants._ucdavis.listOIDs();
	}

	/**
	 * Each call asks SystemdLinuxOSService for a service object by name.
	 */
	@Override
	public OSService getOSService(String name) {
		return SystemdLinuxOSService.createServiceByName(name);
	}
}
