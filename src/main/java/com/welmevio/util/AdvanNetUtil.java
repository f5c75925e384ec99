/*
 * Reads global byte limits and the read buffer size from configuration once, when the class loads,
 * and fetches the AdvanNet status instance from the class factory under "ADVANNET_STATUS". Message
 * factories XML-escape the text before handing it to WelmevioObjectFactory. Device lookups take
 * whichever id the device manager's id set yields first. Parameter getters return the caller's
 * default when a key is absent.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.advannet.StateDeviceMessage;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.reader.RFIDReader;

import java.util.Set;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.StringEscapeUtils;
import net.ihg.util.log.ClassLog;

public class AdvanNetUtil {
	/**
	 * Each limit passes the same key twice to getIntX with a built-in default; being static
	 * finals, later configuration changes are not seen.
	 */
	public static final int MAX_EPC_BYTES=ConfigurationHelper.getGlobal().getIntX( "com.welmevio.global.MaxEPCBytes", "com.welmevio.global.MaxEPCBytes", 128);
	public static final int MAX_TID_BYTES=ConfigurationHelper.getGlobal().getIntX( "com.welmevio.global.MaxTIDBytes", "com.welmevio.global.MaxTIDBytes", 128);
	public static final int MAX_DEVID_BYTES=ConfigurationHelper.getGlobal().getIntX( "com.welmevio.global.MaxDevIDBytes", "com.welmevio.global.MaxDevIDBytes", 256);
	/**
	 * The configured size, 16384 by default, is passed through MathUtil.findNextPositivePowerOfTwo
	 * before use.
	 */
	public static final int READ_BUFFER=MathUtil.findNextPositivePowerOfTwo(
			ConfigurationHelper.getGlobal().getIntX( "com.welmevio.global.ReadBuffer", "com.welmevio.global.ReadBuffer", 16384));
	private static final ClassLog log=ClassLog.getClassLog("[ADVANNET]");
	/**
	 * String.getBytes here encodes with the platform default charset.
	 */
	public static final byte[] TAG_READ_EVENT_BYTES="TAG_READ".getBytes();

	public static boolean IS_MODULE=false;
	/**
	 * Resolved once at class load; getStatus hands out this same instance.
	 */
	private static AdvanNetInstance status=(AdvanNetInstance)ClassFactoryManager.getGlobal().getInstance("ADVANNET_STATUS");

	public static AdvanNetInstance getStatus() {
		return status;
	}
	
	public static StateMessage createMessage(EventBaseType type, String msg, Throwable error) {
		return WelmevioObjectFactory.getGlobal().createStateMessage(type, StringEscapeUtils.escapeXML(msg), error);
	}
	
	public static StateMessage createMessage(EventBaseType type, String msg) {
		return createMessage(type, msg, null);
	}
	
	public static StateDeviceMessage createMessage(EventBaseType type, String deviceID, String msg, Throwable error) {
		return WelmevioObjectFactory.getGlobal().createStateDeviceMessage(type, deviceID, StringEscapeUtils.escapeXML(msg), error);
	}
	
	public static StateDeviceMessage createMessage(EventBaseType type, Device d, String msg, Throwable error) {
		// A null device becomes an empty device id instead of a NullPointerException.
		return WelmevioObjectFactory.getGlobal().createStateDeviceMessage(type, (d!=null)?d.getID():"", StringEscapeUtils.escapeXML(msg), error);
	}
	
	public static RFIDReader getFirstReader() {
		Set<String> ids=DeviceManager.getGlobal().getManagement().getDevicesIDs();
		// With no devices configured this logs a warning and returns null, so callers must handle
		// null.
		if (ids.size()==0) {
			log.warn( "No reader found in the system. Perhaps you should check configuration?");
			return null;
		}
		// Which device counts as first depends on the id set's iteration order.
		Device d=DeviceUtil.getDeviceByID( ids.iterator().next());
		return d.getReader();
	}	

	public static Device getFirstDevice() {
		Set<String> ids=DeviceManager.getGlobal().getManagement().getDevicesIDs();
		if (ids.size()==0) {
			log.warn( "No device found in the system. Perhaps you should check configuration?");
			return null;
		}
		return DeviceUtil.getDeviceByID( ids.iterator().next());
	}	
	
	public static boolean isGUILoginEnabled() {
		// Login defaults to enabled, while IP search defaults to disabled.
		return ConfigurationHelper.getGlobal().getBooleanX( "gui.useLogin", "com.welmevio.gui.UseLogin", true);
	}

	public static boolean isGUISearchIpEnabled() {
		return ConfigurationHelper.getGlobal().getBooleanX( "gui.useSearchIp", "com.welmevio.gui.UseSearchIp", false);
	}
	
	public static String getGUIParameter( String name, String def) {
		String key="com.welmevio.advannet.manager."+name;
		// The existsKey check returns def directly when the prefixed key is absent;
		// getGUIParameter prefixes the name, whereas getParameter uses it as the full key.
		if ( ConfigurationHelper.getGlobal().existsKey(key))
			return ConfigurationHelper.getGlobal().getString( key, def);
		else
			return def;
	}

	public static String getParameter( String name, String def) {
		String key=name;
		if ( ConfigurationHelper.getGlobal().existsKey(key))
			return ConfigurationHelper.getGlobal().getString( key, def);
		else
			return def;
	}
}
