/*
 * Linux implementation of an MCU that publishes its capabilities as parameters, reads and sets the
 * system clock through shell date commands, manages the time zone and NTP configuration through
 * the OS management layer, and runs buzzer, speaker and GPO operations on features after checking
 * GPI conditions. Reads go through getParameter, which refreshes values from the OS before
 * returning them. Writes arrive in notifyParamChange, which applies them to the OS. Shared state
 * is the inherited parameters map, a time-zone cache guarded by timeZoneLock and cleared after
 * every date or zone change, and an NTP server list that is reread from disk once a set period has
 * passed. onInit must run first, because it sets the date command, the NTP file path and the
 * period these paths rely on.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.framework.impl.spec.ParamRangeSupport;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.actuator.ActuatorActionCondition;
import com.welmevio.framework.spec.actuator.ActuatorActionConditionList;
import com.welmevio.framework.spec.actuator.ActuatorActionGPICondition;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.os.OSException;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.os.linux.LinuxUtil;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.advancloud.AdvanCloudManager;
import com.welmevio.spec.advancloud.SCloudInstance;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.GPOMultiFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SpeakerFeature;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.DummyNTPServer;
import com.welmevio.util.net.NTPServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.URLUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class LinuxBasedMCU extends MCUSupport {

	protected static ClassLog log = ClassLogFactory.getLog("[MCU_LINUX]");
	
	/**
	 * NTP_CONF_FILE is where a rewritten NTP configuration is written. NTP_RESOURCE_FILE is the
	 * template it is built from, with ${servers} and ${pools} placeholders. The file read in
	 * parseNTPFile comes from a separate instance setting, ntpFilename, even though both default
	 * to the same path.
	 */
	private static final String NTP_CONF_FILE = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.NTPConfFile", "com.welmevio.net.NTPConfFile", "/etc/ntp.conf");
	private static final String NTP_RESOURCE_FILE = ConfigurationHelper.getGlobal().getStringX("com.welmevio.net.NTPResourceFile", "com.welmevio.net.NTPResourceFile", "META-INF/etc/ntp.conf");
	
	/**
	 * Argument format passed to dateCommand to set the clock. For example, 060223102011.40 breaks
	 * down as MM=06, dd=02, HH=23, mm=10, yyyy=2011, ss=40.
	 */
	protected static final String LINUX_DATE_COMMAND_IN_FORMAT = "MMddHHmmyyyy.ss";

	/**
	 * Tried in order against the output of dateCommand. The first matches the default "date -R"
	 * output, such as "Sun, 14 Oct 2012 17:03:41 -0400"; the others match the plain date output
	 * with or without a zone name.
	 */
	protected static final String[] LINUX_DATE_COMMAND_OUT_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE MMM d HH:mm:ss yyyy", "EEE MMM d HH:mm:ss zzz yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"};

	/**
	 * String form stored in MCU_DATETIME whenever the clock is read.
	 */
	protected static final String DATE_PARAM_FORMAT = "MM/dd/yyyy HH:mm:ss a";
	protected static final String DATE_PARAM_FORMAT2 = "MM/dd/yyyy zzz HH:mm:ss a";
	/**
	 * Formats accepted when MCU_DATETIME is set as a String, tried in order. The last one lets
	 * callers pass the raw command form such as 060223102011.40.
	 */
	protected static final String[] DATE_IN_PARAM_FORMAT = {DATE_PARAM_FORMAT, "MM/dd/yyyy HH:mm:ss", LINUX_DATE_COMMAND_IN_FORMAT};

	static {
		// The returned instances are discarded; the lookups are made once, when the class loads.
		ClassFactoryManager.getGlobal().getInstance("LINUX_SPEAKER");
		ClassFactoryManager.getGlobal().getInstance("LINUX_BUZZER");
	}

	protected NetworkDevice nd;
	protected NetworkManagement nm;
	
	protected String dateCommand;
	protected String stopNTPCommand;
	
	protected String timeZones;
	protected String currentTimeZone;
	protected String currentTimeZoneTZ;
	
	/**
	 * Guards the null checks and resets of timeZones, which acts as the "time-zone data loaded"
	 * flag.
	 */
	protected Object timeZoneLock = new Object();
	
	protected boolean stopNTP, forceFirst;
	
	private String postDateCommand;

	private boolean flushSCloud;


	/**
	 * Resolved from ntpFilename on the first parse and kept afterwards, even if the checks below
	 * fail.
	 */
	private File ntpFile;
	/**
	 * Holds a System.nanoTime value, so it can only be compared with other nanoTime readings.
	 */
	private long lastCheck;
	private int ntpFileCheckPeriodSecs;

	/**
	 * A null value means the file has not been read yet or the last read failed, and either case
	 * forces a reread on the next parse.
	 */
	private List<NTPServer> currentNTPServers;

	private String ntpFilename;

	@Override
	public void onInit() {
		try {
			// These capability flags are stored before super.onInit() runs, and any ParamException
			// aborts initialisation as a RuntimeException.
			setParameter(MCUParam.MCU_GPIO_BIDIRECTIONAL, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_NET_CHANGE_SUPPORT, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_NET_NTP_SUPPORT, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_DATETIME_SUPPORT, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_TIMEZONE_SUPPORT, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_GPI_NOTIFICATION_SUPPORTED, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_GPI_NOTIFICATION_ENABLE, Boolean.valueOf(true), true);
			// also sensor notification supported
			setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_SUPPORTED, Boolean.valueOf(true), true);
			setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD, Integer.valueOf(1000 * 60), true);
			// The sensor notification period may range from 500 ms to 3,600,000 ms (one hour); the
			// default of 60,000 ms lies inside that range.
			addParamRange(MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD, new ParamRangeSupport(MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD, 500L, 1000L * 60 * 60, false, null));
    } catch (ParamException e) {
    	throw new RuntimeException(e);
    }

		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();
		try {
			// The line counts are read from gpio only after the superclass initialisation, and any
			// failure aborts initialisation.
			setParameter(MCUParam.MCU_GPI_NUMBER, gpio.getGPINumber(), true);
			setParameter(MCUParam.MCU_GPO_NUMBER, gpio.getGPONumber(), true);
    } catch (Exception e) {
    	throw new RuntimeException(e);
    }

    gpoMultiFeatureImplClass = ch.getString("gpoMultiFeatureImplClass", "com.welmevio.mcu.impl.linux.LinuxGPOMultiFeature");
    gpoMultiFeatureClass = ch.getString("gpoMultiFeatureClass", "com.welmevio.spec.mcu.GPOMultiFeature");

    ntpFilename = ch.getString("ntpFile", "/etc/ntp.conf");
    ntpFileCheckPeriodSecs = ch.getInt("ntpFileCheckPeriodSecs", 30);
    
		// With the default "/bin/date -R", reading runs the command as is, while setting appends
		// the formatted date as an extra argument.
		dateCommand = ch.getString("dateCommand", "/bin/date -R");
		stopNTP = ch.getBoolean("stopNTP", false);
		stopNTPCommand = ch.getString("stopNTPCommand", "/etc/init.d/ntp stop");
		postDateCommand = ch.getString("postDateCommand");
		
		//update datetime
		Date d = getDate();
		// The reading is written straight into the map rather than through setParameter. If the
		// date cannot be read, MCU_DATETIME stays unset.
		if(d!=null) parameters.put(MCUParam.MCU_DATETIME, DateUtil.toNiceDateString(d, DATE_PARAM_FORMAT));
		
		flushSCloud = ch.getBooleanX("flushSCloud", "com.welmevio.spec.mcu.FlushSCloud", true);
	}

	private Date getDate() {
		Date d;
		String result = "";
		try {
			// Runs the command, trims trailing newlines and normalises GMT offsets, then tries
			// each output format in turn.
			result = StreamUtil.toString(OSUtil.runOSCommand(dateCommand));
			result = StringUtil.btrim(result, '\n');
			result = fixGMTDates(result);
			//e.g: Sun, 14 Oct 2012 17:03:41 -0400
			Exception e=null;
			d = null;
			for (int i = 0; i < LINUX_DATE_COMMAND_OUT_FORMATS.length; i++) {
				try {
					d = DateUtil.parse(result, LINUX_DATE_COMMAND_OUT_FORMATS[i]);
					// A successful parse returns at once. A parse that yields null without
					// throwing stops the loop, and the method then returns null without logging.
					if(d!=null) return d;
					e = null;
					break;
				} catch (ParseException pe) {
					if(debug) {
						log.warn("Cannot parse date[" + result + "] with format: " + LINUX_DATE_COMMAND_OUT_FORMATS[i]);
					}
					e = pe;
				}
			}

			if(e!=null) {
				if(LogUtil.shouldLogWithTimeFrequency("DATE_ERR", 1000L * 60 * 10)) {
					log.error("onInit() Error getting date/time from: " + result, e);
				}
			}
    }
    catch (IOException e) {
    	log.error("onInit() IOError[" + e.getMessage() + "] getting date/time from: " + result);
    	if(log.isDebugEnabled()) {
    		log.error("", e);
    	}
    	// An I/O failure running the command returns null, so callers leave MCU_DATETIME
    	// unchanged.
    	return null;
    }
		return d;
	}

	/**
	 * Linux seems to now prints the GMT TZ without the ":"
	 */
	protected String fixGMTDates(String date) {
		// Appends ":00" to a GMT offset token that has no colon. For example, "Mon Jul 21 12:25:06
		// GMT+02 2014" becomes "... GMT+02:00 2014". A bare "GMT" is left alone because it is no
		// longer than the prefix.
		int gmtIndex = date.indexOf("GMT");
		if(gmtIndex!=-1) {
			int endIndex = date.indexOf(' ', gmtIndex + 1);
			if(endIndex==-1) {
				endIndex = date.length();
			}
			String gmt = date.substring(gmtIndex, endIndex);
			if(gmt.indexOf(':')==-1 && gmt.length()>"GMT".length()) {
				gmt = gmt + ":00";
			}
			date = date.substring(0, gmtIndex) + gmt + date.substring(endIndex);
		}

		return date;
	}

	@Override
	public Object getParameter(Param param) throws ParamException {
		if(MCUParam.MCU_DATETIME.equals(param)) {
			//update the param before returning
			//we use the OS to set it as that operation involves some real time update
			Date d = getDate();
			if(d!=null) {
				TimeZone tz = null;
				try {
					//TODO: to be tested
					String id = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
					parameters.put(MCUParam.MCU_TIMEZONE, id);
					//try to use the actual timezone id so that the date is given in our appropriate format
					tz = TimeZone.getTimeZone("GMT" + id);
				} catch (OSException e) {
					log.error("onInit() OS error[" + e.getMessage() + "] getting time zone.");
					if(log.isDebugEnabled()) {
						log.error("", e);
					}
				} catch (IOException e) {
					log.error("onInit() OS error[" + e.getMessage() + "] getting time zone.");
					if(log.isDebugEnabled()) {
						log.error("", e);
					}
				}
				parameters.put(MCUParam.MCU_DATETIME, DateUtil.toNiceDateString(d, DATE_PARAM_FORMAT, tz));
			}

		} else if(MCUParam.MCU_TIMEZONE.equals(param) || MCUParam.MCU_TIMEZONE_RFC822.equals(param)
				|| MCUParam.MCU_TIMEZONE_TZ.equals(param) || MCUParam.MCU_TIMEZONE_LIST.equals(param)) {
			// Loads the cache if it is empty. Both MCU_TIMEZONE and MCU_TIMEZONE_RFC822 are then
			// given the same RFC 822 value.
			initTimeZoneData();
			
			parameters.put(MCUParam.MCU_TIMEZONE, currentTimeZone);
			parameters.put(MCUParam.MCU_TIMEZONE_RFC822, currentTimeZone);
			parameters.put(MCUParam.MCU_TIMEZONE_TZ, currentTimeZoneTZ);
		} else if(MCUParam.MCU_NET_NTP_SERVERS.equals(param)) {
			List<NTPServer> tmp = (List<NTPServer>) parameters.get(MCUParam.MCU_NET_NTP_SERVERS);
			// The file is parsed only while no list is stored. Once stored, later calls return the
			// stored list from super.getParameter without consulting the file.
			if(tmp==null) {
				tmp = new ArrayList<NTPServer>();
				parseNTPFile(tmp);
				// If the read failed, an empty list is returned and nothing is stored, so the next
				// call tries the file again.
				if(currentNTPServers==null) return tmp;
				parameters.put(MCUParam.MCU_NET_NTP_SERVERS, tmp);
			}
		}

		return super.getParameter(param);
	}

	private void parseNTPFile(List<NTPServer> list) {
		if(ntpFile==null && ObjectHelper.isNotVoid(ntpFilename)) {
			ntpFile = new File(ntpFilename);
			// A file that is missing or unreadable only produces a warning here; the read below
			// then fails and leaves currentNTPServers null.
			if(!ntpFile.isFile() || !ntpFile.canRead() || !ntpFile.canWrite()) {
				log.warn("Invalid supplied NTP file: " + ntpFilename);
				log.warn("NTP operations will be disabled");
			}
		}

		long now = System.nanoTime();
		// Rereads when nothing is cached or the period has elapsed. With the default 30 seconds,
		// the threshold is 30,000,000,000 ns. Subtracting nanoTime values stays correct even
		// across numeric wraparound.
		if(currentNTPServers==null || now - lastCheck > TimeUnit.SECONDS.toNanos(ntpFileCheckPeriodSecs)) {
			if(currentNTPServers==null) {
				currentNTPServers = new ArrayList<NTPServer>();
			} else {
				currentNTPServers.clear();
			}
			//read ntp file
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(ntpFile));
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					// Keeps only the first token after the keyword, so "server time1 iburst"
					// yields "time1". Pool lines are handled the same way but flagged as pools.
					if(line.startsWith("server")) {
						line = line.substring("server ".length());

						int index1 = line.indexOf(' ');
						if(index1==-1) index1 = line.length();
						String server = line.substring(0, index1);

						currentNTPServers.add(new DummyNTPServer(server, false));
					} else if(line.startsWith("pool")) {
						line = line.substring("pool ".length());

						int index1 = line.indexOf(' ');
						if(index1==-1) index1 = line.length();
						String pool = line.substring(0, index1);

						currentNTPServers.add(new DummyNTPServer(pool, true));
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any failure, including a null ntpFile, discards the partial list. lastCheck is
				// still updated afterwards.
				currentNTPServers = null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception closeEx) {
						log.error("", closeEx);
					}
				}
			}

			lastCheck = now;
		}

		// The caller receives a copy of the cache, not the cache itself, so later clears of
		// currentNTPServers do not empty lists already handed out.
		list.clear();
		if(currentNTPServers!=null) list.addAll(currentNTPServers);
	}

	protected void initTimeZoneData() {
		synchronized(timeZoneLock) {
			// Loads the zone list, the RFC 822 offset and the TZ name only while timeZones is
			// null. If the list lookup throws, timeZones stays null and the next call retries.
			// Errors from both halves share one log key and are logged at most once every 10
			// minutes.
			if(timeZones==null) {
				try {
					List<String> tmp = OSManager.getGlobal().getOSManagement().getOSTimeZones();
					timeZones = StringUtil.fromList(tmp, ",");
					parameters.put(MCUParam.MCU_TIMEZONE_LIST, timeZones);

					currentTimeZone = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
				} catch (OSException e) {
					if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
						log.error("Error getting TimeZone data", e);
					}
				} catch (IOException e) {
					if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
						log.error("Error getting TimeZone data", e);
					}
				}
				try {
					currentTimeZoneTZ = OSManager.getGlobal().getOSManagement().getOSTimeZoneTZ(true);
				} catch (OSException e) {
					if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
						log.warn("Error getting TimeZoneTZ data: " + e.getMessage(), e);
					}
				} catch (IOException e) {
					if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
						log.warn("Error getting TimeZoneTZ data: " + e.getMessage(), e);
					}
				}
			}
		}
	}

	@Override
	protected void initFeature(MCUFeature feature) {
		//nothing to do here
	}

	@Override
	protected void validateParam(MCUParam param, Object value) throws ParamException {
		//nothing to do here
	}

	@Override
	protected void notifyParamChange(MCUParam param, Object value) throws ParamException {

		if(MCUParam.MCU_DATETIME.equals(param)) {
			log.info("Updating date/time to: " + value);

			// The cloud instance is flushed before the clock jumps. Any failure here is printed
			// and does not stop the date change.
			if(flushSCloud) {
				try {
					SCloudInstance scloud = AdvanCloudManager.getGlobal().getSCloudInstance();
					if(scloud!=null) scloud.forceFlush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				Date d=null;
				if(value instanceof Date) {
					d = (Date) value;
				} else if(value instanceof String) {
					d = parseParamDate((String) value, DATE_IN_PARAM_FORMAT);
				} else {
					// An unsupported value type escapes both catch blocks below, so the method
					// exits after the finally block and skips the cloud restart.
					throw new ParamException("UNSUPPORTED VALUE: " + value.getClass().getName());
				}
				// For example, a Date of 2 June 2011 23:10:40 becomes "060223102011.40", which is
				// appended to dateCommand.
				String dateParameter = DateUtil.toNiceDateString(d, LINUX_DATE_COMMAND_IN_FORMAT);

				//e.g. date 060223102011.40
				String result = StreamUtil.toString(OSUtil.runOSCommand(dateCommand + " " + dateParameter));
				// Output containing "cannot" is treated as a failed set. NTP is stopped only when
				// the set did not fail in that way and stopNTP is configured.
				if(result.indexOf("cannot")!=-1) {
					// getParameter(param) here rereads the OS clock, so the message shows the time
					// after the attempt, not the requested value.
					log.error("Error setting date/time from: " + getParameter(param) + " Error msg: " + result);
				} else if(stopNTP) {
					result = StreamUtil.toString(OSUtil.runOSCommand(stopNTPCommand));
				}

				if(!ObjectHelper.isVoid(postDateCommand)) {
					BufferedReader br=null;
					try {
						br = OSUtil.runOSCommand(postDateCommand);
						result = StreamUtil.toString(br);
						if(debug) log.info("postDateCommand result: " + result);
					} finally {
						if(br!=null) br.close();
					}
				}

			} catch(ParseException e) {
				String msg = "Error parsing date/time from: " + getParameter(param);
				log.error(msg);
				// Parse and I/O failures are reported to the status service and are not rethrown,
				// so the caller sees the parameter change as accepted.
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, "Unknown error (" + msg + ") at device: " + device.getID(), e), true, 0L);
			}
			catch (IOException e) {
				String msg = "IOError setting date/time from: " + getParameter(param);
				log.error(msg, e);
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, "Unknown error (" + msg + ") at device: " + device.getID(), e), true, 0L);
			} finally {
				//set timezone data to null so that it can be re-set automagically
				synchronized(timeZoneLock) {
					// Clearing the cache makes the next time-zone read reload the offset, which
					// may have changed with the clock.
					timeZones = null;
				}
			}

			// reload now to refresh the offset between clock & cloud
			try {
				SCloudInstance scloud = AdvanCloudManager.getGlobal().getSCloudInstance();
				// Restarting the cloud instance resynchronises its clock offset after the jump.
				// This step is reached only when no exception escaped above.
				if(scloud!=null) scloud.restart(false);	// refresh the clock sync
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(MCUParam.MCU_TIMEZONE.equals(param) || MCUParam.MCU_TIMEZONE_RFC822.equals(param)
				|| MCUParam.MCU_TIMEZONE_TZ.equals(param)) {
			log.info("Updating TimeZone to: " + value);
			initTimeZoneData();
			try {
				//TODO: to be tested
				OSManager.getGlobal().getOSManagement().setOSTimeZoneFromRegion((String) value);
				currentTimeZone = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
				parameters.put(MCUParam.MCU_TIMEZONE, currentTimeZone);
				synchronized(timeZoneLock) {
					timeZones = null;
				}
			} catch (OSException e) {
				// Logging and the status message are rate-limited to once every 10 minutes, but
				// the ParamException is always thrown.
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
					String msg = "Error setting TimeZone to: " + value;
					log.error(msg, e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, msg, e), true, 0L);
				}
				throw new ParamException(e);
			} catch (IOException e) {
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
					String msg = "Error setting TimeZone to: " + value;
					log.error(msg, e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, msg, e), true, 0L);
				}
				throw new ParamException(e);
			}

		} else if(MCUParam.MCU_TIMEZONE_TZ.equals(param)) {
			log.info("Updating TimeZoneTZ to: " + value);
			initTimeZoneData();
			try {
				OSManager.getGlobal().getOSManagement().setOSTimeZoneFromRegion((String) value);
				currentTimeZone = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
				parameters.put(MCUParam.MCU_TIMEZONE, currentTimeZone);
			} catch (OSException e) {
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
					String msg = "Error setting TimeZone to: " + value;
					log.error(msg, e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, msg, e), true, 0L);
				}
				throw new ParamException(e);
			} catch (IOException e) {
				if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TZ", 1000L * 60 * 10)) {
					String msg = "Error setting TimeZone to: " + value;
					log.error(msg, e);
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, msg, e), true, 0L);
				}
				throw new ParamException(e);
			}
		} else if(MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD.equals(param)) {
			if(gpio!=null) {
				try {
					// Reads the stored period back and passes it to gpio under setting key 1. A
					// failure is logged without rethrowing.
					gpio.putSetting(1, getParameter(MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD));
				} catch (ParamException e) {
					log.error("MCU[" + getID() + "] error setting MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD value to gpio.", e);
				}
			}
		} else if(MCUParam.MCU_NET_NTP_SERVERS.equals(param)) {
			try {
				// Reads back the list stored for this change. This relies on the stored value
				// being a List of NTPServer.
				List<NTPServer> list = (List<NTPServer>) getParameter(MCUParam.MCU_NET_NTP_SERVERS);

				String content = URLUtil.loadContent(NTP_RESOURCE_FILE);

				// Each entry becomes one template line. For example, a server "a" and a pool "b"
				// produce "server a iburst" and "pool b iburst". An empty category replaces its
				// placeholder with an empty string.
				String servers = list.stream()
						.filter(row -> !row.isPool())
						.map(row -> "server " + row.getAddress() + " iburst")
						.collect(Collectors.joining("\n"));

				String pools = list.stream()
						.filter(row -> row.isPool())
						.map(row -> "pool " + row.getAddress() + " iburst")
						.collect(Collectors.joining("\n"));

				content = StringUtil.replaceString(content, "${servers}", servers);
				content = StringUtil.replaceString(content, "${pools}", pools);

				Path target = new File(NTP_CONF_FILE).toPath();
				// The whole file is replaced with the rendered template, owned by root with mode
				// rw-r--r--. Any failure is rethrown as a ParamException.
				LinuxUtil.copyContentToPath(content, target, "root", "rw-r--r--", true);
			} catch(Exception e) {
				log.error("", e);
				throw new ParamException(e);
			}
		}
	}

	/**
	 * Will try to parse the supplied date with the given formats.
	 * If all formats return a ParseException error, will throw the last one.
	 * @param value
	 * @param dateInParamFormat
	 * @return the parsed date, or null if a format yields no date
	 * @throws ParseException
	 */
	protected Date parseParamDate(String value, String[] dateInParamFormat) throws ParseException {
		ParseException e=null;
		for (int i = 0; i < dateInParamFormat.length; i++) {
			try {
				Date d = DateUtil.parse(value, dateInParamFormat[i]);
				if(d!=null) return d;
				e = null;
				break;
			} catch (ParseException pe) {
				e = pe;
			}
		}

		if(e!=null) throw e;
		return null;
	}

	@Override
	public void shutdown() {
		//nothing to do here
	}

	@Override
	public Object executeOp(Op op, Map<? extends Param, Object> params)	throws MCUException {

		//first we check condition
		if(params!=null && params.containsKey(MCUParam.MCU_OP_CONDITION)) {
			try {
				ActuatorActionCondition condition = (ActuatorActionCondition) params.get(MCUParam.MCU_OP_CONDITION);
				if(condition instanceof ActuatorActionConditionList) {
					List<ActuatorActionCondition> list = ((ActuatorActionConditionList) condition).getConditions();
					for(ActuatorActionCondition next:list) {
						if(!handleCondition(next)) {
							//condition failed, so avoid the op
							return null;
						}
					}
				} else {
					if(!handleCondition(condition)) {
						//condition failed, so avoid the op
						return null;
					}
				}
			} catch(Exception e) {
				if(LogUtil.shouldLogWithTimeFrequency(this.hashCode() + 425984, 1000L * 60 * 30)) {
					log.error("Error checking Action condition.", e);
				}
			}
		}

		//then handle the regular op
		if(op instanceof BuzzerOp) {
			BuzzerOp bop = (BuzzerOp) op;
			int gpoBuzzer=0;
			// The line is taken from MCU_BUZZER_OP_LINE when present.
			if(params!=null && params.get(MCUParam.MCU_BUZZER_OP_LINE)!=null) {
				gpoBuzzer = (Integer) params.get(MCUParam.MCU_BUZZER_OP_LINE);
			} else {
				if(debug) LogUtil.logWithFrequency(device.getID() + ".No buzzer number specfied", 2 * 60, log, "Device[" + device.getID() + "] No buzzer number specfied. Using first one", 2);
				gpoBuzzer = 1;
			}
			BuzzerFeature buzzer = (BuzzerFeature) getFeature(BuzzerFeature.class, gpoBuzzer);
			if(buzzer!=null) {
				try {
					//com.welmevio.spec.op.BuzzerOp
					Map m = new HashMap();
					m.put("PARAM_OP", bop);
					return buzzer.execute(m);
        } catch(MCUException e) {
        	// MCUExceptions pass through unchanged. Any other failure is wrapped as MCUException
        	// code 5 after logging.
        	throw e;
        }
				catch (Exception e) {
					log.error("buzz() Error: " + e.getMessage());
					if(log.isDebugEnabled()) {
						log.debug("", e);
					}
					throw new MCUException(5, e);
        }
			}
		} else if(op instanceof SpeakerOp) {
			SpeakerOp sop = (SpeakerOp) op;
			int gpoSpeaker=0;
			// The line is taken from MCU_SPEAKER_OP_LINE when present.
			if(params!=null && params.get(MCUParam.MCU_SPEAKER_OP_LINE)!=null) {
				gpoSpeaker = (Integer) params.get(MCUParam.MCU_SPEAKER_OP_LINE);
			} else {
				if(debug) LogUtil.logWithFrequency(device.getID() + ".No speaker number specfied", 2 * 60, log, "Device[" + device.getID() + "] No speaker number specfied. Using first one", 2);
				gpoSpeaker = 1;
			}
			SpeakerFeature speaker = (SpeakerFeature) getFeature(SpeakerFeature.class, gpoSpeaker);
			if(speaker!=null) {
				try {
					Map m = new HashMap();
					m.put("PARAM_OP", sop);
					return speaker.execute(m);
        } catch(MCUException e) {
        	throw e;
        }
				catch (Exception e) {
					log.error("buzz() Error: " + e.getMessage());
					if(log.isDebugEnabled()) {
						log.debug("", e);
					}
					throw new MCUException(5, e);
        }
			}
		} else if(op instanceof GPOMultipleOp) {
			GPOMultipleOp mgop = (GPOMultipleOp) op;
			mgop.getLines();

			//TODO: check whether we should apply this to all in the list, or to some of them...
			GPOMultiFeature mgpo = (GPOMultiFeature) getFeature(GPOMultiFeature.class, 0);
			if(mgpo!=null) {
				try {
					Map m = new HashMap();
					m.put("PARAM_OP", mgop);
					return mgpo.execute(m);
        } catch(MCUException e) {
        	throw e;
        }
				catch (Exception e) {
					log.error("gpo() Error: " + e.getMessage());
					if(log.isDebugEnabled()) {
						log.debug("", e);
					}
					throw new MCUException(5, e);
        }
			}
		} else if(op instanceof GPOOp) {
			GPOOp gop = (GPOOp) op;
			int gpoNumber=0;
			// Unlike buzzer and speaker ops, a GPO op without MCU_GPO_OP_LINE is skipped and
			// returns null instead of defaulting to a line.
			if(params==null || params.get(MCUParam.MCU_GPO_OP_LINE)==null) {
				if(debug) LogUtil.logWithFrequency(device.getID() + ".No GPO number specfied", 2 * 60, log, "Device[" + device.getID() + "] No GPO number specfied. Using first one", 2);
				return null;
			} else {
				gpoNumber = (Integer) params.get(MCUParam.MCU_GPO_OP_LINE);
			}
			GPOFeature gpo = (GPOFeature) getFeature(GPOFeature.class, gpoNumber);
			if(gpo!=null) {
				try {
					return gpo.execute(gop, null);
        } catch(MCUException e) {
        	throw e;
        }
				catch (Exception e) {
					log.error("gpo() Error: " + e.getMessage());
					if(log.isDebugEnabled()) {
						log.debug("", e);
					}
					throw new MCUException(5, e);
        }
			}
		} else {
			log.warn("Unsupported operation: " + op);
		}

		return null;
	}

	
	/**
	 * @param cond
	 * @return true if an action should be executed, false to ignore current action
	 * @throws Exception
	 */
	private boolean handleCondition(ActuatorActionCondition cond) throws Exception {
		if(cond instanceof ActuatorActionGPICondition) {
			ActuatorActionGPICondition gpics = (ActuatorActionGPICondition) cond;
			//get gpi state
			boolean gpi = getGPIOManagement().getGPI(gpics.getLine());
			//compare with condition state
			//if states are equal, then it is OK! So return TRUE
			return gpics.isHigh()==gpi;
		}
		return false;
	}

	@Override
	public NetworkDevice getNetworkDevice() {
		try {
			// The device is created on the first call with the candidate interfaces eth0 and usb0,
			// and refreshed on later calls. A failure is logged at most once every 10 minutes and
			// the current value of nd, possibly null, is returned.
			if(nd==null) {
				nd = new LinuxNetworkDevice(nm, new String[] {
						"eth0", 
						"usb0", 
				}, forceFirst);
			} else if(nd instanceof LinuxNetworkDevice){
				((LinuxNetworkDevice) nd).refresh();
			}
		} catch(Exception e) {
    	if(LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "ND_ERROR", 1000L * 60 * 10)) {
				log.warn("Unable to instantiate network device: " + e.getMessage());
    	}
		}
		return nd;
	}
	
	
	/**
	 * Standalone diagnostic that prints time-zone lookups and parse results for a sample date
	 * string.
	 */
	public static void main(String[] args) {
		try {
			String s = "Mon Jul 21 12:25:06 CEST 2014";
			Exception e=null;
			Date d;
			d = null;
			TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
			TimeZone tz3 = TimeZone.getTimeZone("GMT+0200");
			System.out.println("zone3: " + tz3);
			TimeZone tz4 = TimeZone.getTimeZone("CET");
			System.out.println("zone4: " + tz4);
			
			String tmp = OSManager.getGlobal().getOSManagement().getOSTimeZoneRFC822();
			// Takes the characters after the sign, so "+0200" gives 2 hours and 0 minutes, an
			// offset of 7,200,000 ms. The sign is ignored.
			int hours = Integer.parseInt(tmp.substring(1, 3));
			int minutes = Integer.parseInt(tmp.substring(3,5));
			System.out.println("hours: " + hours + ", minutes: " + minutes);
			int offset = hours * 1000 * 60 * 60 + minutes * 1000 * 60;
			String[] ss = TimeZone.getAvailableIDs(offset);
			for (String z : ss) {
				System.out.print(z + ",");
			}
			System.out.println();
			
			System.out.println("zone: " + tmp);
			TimeZone.getTimeZone(tmp);
			
			for (String string : TimeZone.getAvailableIDs()) {
				System.out.print(string + ",");
			}
			System.out.println();

			for (int i = 0; i < LINUX_DATE_COMMAND_OUT_FORMATS.length; i++) {
				try {
					d = DateUtil.parse(s, LINUX_DATE_COMMAND_OUT_FORMATS[i], tz);
					if(d!=null) {
						System.out.println(d);
						System.out.println(DateUtil.toNiceDateString(d, DATE_PARAM_FORMAT));
						System.out.println(DateUtil.toNiceDateString(d, DATE_PARAM_FORMAT2));
						return;
					}
					e = null;
					break;
				} catch (ParseException pe) {
					e = pe;
				}
			}
			if(e!=null) {
				log.error("onInit() Error getting date/time from: " + s);
				if(log.isDebugEnabled()) {
					log.error("", e);
				}
			}
    }
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getDescription() {
		return desc;
	}

	public void reboot() throws IOException {
		// Reboots through the OS layer only when rebootAllowed is set; otherwise it only logs.
		if(rebootAllowed) {
			OSManager.getGlobal().getOSManagement().reboot();
		} else {
			log.info("Reboot is not allowed.");
		}
	}
	

}
