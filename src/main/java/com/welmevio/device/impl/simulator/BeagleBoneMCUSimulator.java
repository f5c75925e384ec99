/*
 * Simulates an MCU board for the framework without touching any hardware. onInit declares
 * capability parameters, builds a dummy DHCP network interface with fixed addresses, and loads a
 * time-zone list and a current zone from configuration. getParameter writes fresh date/time and
 * time-zone values into the inherited parameters map before delegating, so each read of those
 * parameters sees current values. notifyParamChange reacts to writes: a date is parsed through
 * several accepted formats and only logged, while a time zone is stored only if it matches the
 * configured list. Operations return null and reboot only logs.
 */
package com.welmevio.device.impl.simulator;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.mcu.FeatureNotSupported;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.Op;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.FakeNetworkDevice;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;

public class BeagleBoneMCUSimulator extends MCUSupport{
	/**
	 * Pattern of month, day, hour, minute, year, then seconds after a dot; used both to render an
	 * accepted date and as the last input format tried.
	 */
	private static final String LINUX_DATE_COMMAND_IN_FORMAT = "MMddHHmmyyyy.ss";
	private static final String[] LINUX_DATE_COMMAND_OUT_FORMATS = new String[]{"EEE MMM d HH:mm:ss yyyy",
		"EEE MMM d HH:mm:ss zzz yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"};
	private static final String DATE_PARAM_FORMAT = "MM/dd/yyyy HH:mm:ss a";
	private static final String DATE_PARAM_FORMAT2 = "MM/dd/yyyy zzz HH:mm:ss a";
	/**
	 * Formats are tried in this order by parseParamDate, and the first one that parses wins.
	 */
	private static final String[] DATE_IN_PARAM_FORMAT = new String[]{DATE_PARAM_FORMAT, "MM/dd/yyyy HH:mm:ss", LINUX_DATE_COMMAND_IN_FORMAT};
	private String currentTimeZone;
	private String currentTimeZoneList;
	private DummyNetworkInterface network;
	/**
	 * Returned by getNetworkDevice; it carries the same address that onInit gives the dummy
	 * interface.
	 */
	private FakeNetworkDevice nd = new FakeNetworkDevice("192.168.1.100");

	public BeagleBoneMCUSimulator()
	{
	}
		
	@Override
	public void onInit() 
	{
		super.onInit();

		try{
			// Capability flags: GPIO not bidirectional; DHCP, date/time and time-zone supported. A
			// ParamException is printed and the rest of initialisation still runs.
			setParameter(MCUParam.MCU_GPIO_BIDIRECTIONAL, false, true);
			setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, true, true);
			setParameter(MCUParam.MCU_DATETIME_SUPPORT, true, true);
			setParameter(MCUParam.MCU_TIMEZONE_SUPPORT, true, true);
		}catch(ParamException e){
			e.printStackTrace();
		}
		
		try{
			// Every interface value is fixed here rather than read from configuration.
			network = new DummyNetworkInterface();
			network.setType(NetworkSettings.Type.DHCP);
			network.setAddress(NetworkUtil.ipv4FromString("192.168.1.100"));
			network.setActive(true);
			network.setBroadcast(NetworkUtil.ipv4FromString("192.168.1.255"));
			network.setMask(NetworkUtil.ipv4FromString("255.255.0.0"));
		}catch(UnknownHostException e){
			e.printStackTrace();
		}

		ConfigurationHelper ch = this.getConfigurationHelper();
		// Comma-separated zone names; notifyParamChange tests membership with String.contains on
		// this whole string, so any substring of it is accepted as well as a full name.
		currentTimeZoneList = ch.getString("currentTimeZoneList", 
				"GMT,Mexico/BajaSur,Mexico/BajaNorte,Mexico/General,UTC,EET,Europe/Vilnius,Europe/Guernsey,Europe/Warsaw,Europe/Madrid,Europe/Malta,Europe/Berlin,Chile/Continental,Chile/EasterIsland");
		// The initial zone is not checked against the list; getParameter reports it as it is.
		currentTimeZone = ch.getString("currentTimeZone", "+0200");
	}

	/**
	 * No-op, so every feature initialises without setup.
	 */
	@Override
	protected void initFeature(MCUFeature feature) throws FeatureNotSupported 
	{
	}

	/**
	 * No-op, so every parameter value passes validation here.
	 */
	@Override
	protected void validateParam(MCUParam param, Object value)throws ParamException 
	{
	}
	
	@Override
	public Object getParameter(Param param)throws ParamException 
	{
		// Stamps the current time into the map so the superclass returns a live value instead of a
		// stored one.
		if(MCUParam.MCU_DATETIME.equals(param)){
		   Date d = new Date();
		   parameters.put(MCUParam.MCU_DATETIME, DateUtil.toNiceDateString(d, DATE_PARAM_FORMAT, (TimeZone)null));
		}else if(MCUParam.MCU_TIMEZONE.equals(param) || MCUParam.MCU_TIMEZONE_LIST.equals(param)){
			// Both keys are refreshed whichever of the two is requested.
			parameters.put(MCUParam.MCU_TIMEZONE_LIST, currentTimeZoneList);
			parameters.put(MCUParam.MCU_TIMEZONE, currentTimeZone);
		}
		return super.getParameter(param);
	}
	
	@Override
	public NetworkDevice getNetworkDevice(){
		return this.nd;
	}
	
	@Override
	protected void notifyParamChange(MCUParam param, Object value)throws ParamException 
	{
		// Only date/time and time-zone writes get a reaction; other parameters are ignored here.
		if(MCUParam.MCU_DATETIME.equals(param)){
			log.info("Updating date/time...");
			try{
				Date d = null;
		   		if(value instanceof Date){
		   			d = (Date)value;
		   		}else if(value instanceof String){
		   			d = parseParamDate((String)value, DATE_IN_PARAM_FORMAT);
		   		}else{
		   			throw new ParamException("UNSUPPORTED VALUE: " + value.getClass().getName());
		   		}
		   		// The result is only logged; no clock is changed by the simulator.
		   		String dateParameter = DateUtil.toNiceDateString(d, LINUX_DATE_COMMAND_IN_FORMAT);
		   		log.info("Successfully date to: " + dateParameter);
			}catch(ParseException e){
				// The message shows the input that failed to parse.
				String msg = "Error parsing date/time from: " + value;
				log.error(msg);
				// Parse failures are not rethrown; they are logged and posted as an internal-error
				// status message for the device, with the exception attached.
				AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_INTERNAL_ERROR, device, "Unknown error (" + msg + ") at device: " + device.getID(), e), true, 0L);
			}
		}else if(MCUParam.MCU_TIMEZONE.equals(param)){
			// currentTimeZone is updated only when the value is in the list.
			if(currentTimeZoneList.contains((CharSequence)value)){
				currentTimeZone = value.toString();
				log.info("Succesfully set TimeZone to: " + value);
			}else{
				log.error("Trying to set TimeZone to: " + value + ". It does not exist.");
			}
		}
	}
	
	// Tries each format in turn; rethrows the last parse error if none matches
	private Date parseParamDate(String value, String[] dateInParamFormat) throws ParseException{
		// Holds the most recent parse failure so it can be rethrown after the last format fails.
		ParseException e = null;
		for(int i=0;i<dateInParamFormat.length;i++){
			try{
			Date d = DateUtil.parse(value, dateInParamFormat[i]);
			// A null result ends the loop at once, and null is returned without trying the
			// remaining formats.
			if(d==null){
				e = null;
				break;
			}
			return d;
			}catch(ParseException ex){
				e = ex;
			}
		}
		// Example: "03/05/2024 14:07:09" fails the first pattern, which needs a trailing AM/PM
		// field, then succeeds with the second.
		if(e!=null) throw e;
		return null;
	}

	/**
	 * Simulated reboot: only logs.
	 */
	public void reboot()throws IOException {
		log.info("Rebooting...");
	}

	@Override
	public Object executeOp(Op op, Map<? extends Param, Object> params)throws MCUException {
		// No operation is simulated; every op returns null.
		return null;
	}
	
	@Override
	public String getDescription(){
		return "Smulated BeagleBone";
	}
	
}
