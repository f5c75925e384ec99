/*
 * Keeps the current values of an external MCU's parameters in a map keyed by Param, with optional
 * per-parameter ranges. Every write goes through the same steps: a type check, subclass
 * validation, read-only rules, conversion to the parameter's declared class, a range check,
 * storage and then an optional subclass notification. onInit must run before getID returns a
 * configured id. Subclasses supply validation, change handling and the options for parameter
 * classes that are not enums.
 */
package com.welmevio.externmcu.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.ParamRange;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.mcu.ExternMCU;
import com.welmevio.spec.mcu.ExternMCUParam;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.util.Constants;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class ExternMCUSupport extends InitializableBase implements ExternMCU{
	
	/**
	 * One logger shared by every instance and subclass.
	 */
	protected static ClassLog log = ClassLogFactory.getLog("[E_MCU]");

	/**
	 * Holds values already converted to each parameter's declared class; null values are stored as
	 * given.
	 */
	protected Map<Param,Object> parameters = new HashMap<Param, Object>();
	/**
	 * Filled through addParamRange; a parameter with no entry passes a null range to
	 * ParamUtil.validateParam.
	 */
	protected Map<Param,ParamRange> paramRanges = new HashMap<Param, ParamRange>();
	private String id;
	
	/* configuration */
	protected boolean debug;
	protected boolean verbose;
	protected boolean debugTransport;

	protected Device device;

	
	/**
	 * Runs only when setParameter is called with process true, after the value is stored, and
	 * receives the converted value.
	 */
	protected abstract void notifyParamChange(ExternMCUParam parameter, Object value) throws ParamException;

	/**
	 * Runs before the read-only checks and before conversion, so it sees the caller's raw value.
	 */
	protected abstract void validateParam(ExternMCUParam param, Object value) throws ParamException;
	
	/**
	 * Fallback for parameter classes that are not enums; by default it offers no options.
	 */
	protected Object[] getParameterOptions(Class paramClazz){
		return new Object[0];
	}
	
	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		
		//SET default name
		id = ch.getString("id", "unknown_id");
		
		debug = ch.getBooleanX("debug", "com.welmevio.msp430.Debug", false);
		verbose = ch.getBooleanX("verbose", "com.welmevio.msp430.Verbose", false);
		debugTransport = ch.getBooleanX("debugTransport", "com.welmevio.msp430.DebugTransport", false);
	}
	
	@Override
	public String getID() {
		return id;
	}
	
	public Object getParameter(String name) throws ParamException {
		// The name is matched against ExternMCUParam constants and the lookup then goes through
		// the Param overload.
		return getParameter((Param) EnumUtil.getEnumForString(ExternMCUParam.class, name));
	}

	public Object getParameter(Param param) throws ParamException {
		return parameters.get(param);

	}
	
	public int getIntParameter(Param param) throws ParamException {
		// The stored object is cast directly, so this works only when the parameter's class stores
		// Integer values.
		return (Integer)parameters.get(param);
	}

	public long getLongParameter(Param param) throws ParamException {
		return (Long)parameters.get(param);
	}

	public Object[] getParameterOptions(Param param) {
		// Only MCUParam types are answered; any other type logs a warning and returns null.
		if(!(param instanceof MCUParam)){
			log.warn("getParameterOptions() trying to get an invalid param type: "+param);
			return null;
		}
		Class clazz = param.getClazz();
		// An enum class answers with its own constants; any other class defers to the subclass
		// hook.
		if( clazz.isEnum() ){
			return clazz.getEnumConstants();
		}
		else {
			return getParameterOptions(clazz);
		}
	}

	public void setParameter(Param param, Object value) throws ParamException {
		// The public setters are never privileged and always process the change.
		setParameter(param,value,false);
	}

	public void setParameter(Param param, int value) throws ParamException {
		setParameter(param,value,false);
	}

	public void setParameter(Param param, long value) throws ParamException {
		setParameter(param,value,false);
	}	
	
	public void setParameterIfNotExists(Param param, Object value) throws ParamException{
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	public void setParameterIfNotExists(Param param, int value) throws ParamException{
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
	public void setParameterIfNotExists(Param param, long value) throws ParamException{
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
		
	protected void setParameter(Param param, Object value, boolean privileged) throws ParamException {
		// Privileged writes still process the change by default.
		setParameter(param, value, privileged, true);
	}

	/**
	 * Responsible for setting given parameter's value.
	 * @param param
	 * @param value
	 * @param privileged - indicate if READ ONLY parameters will be able or not.
	 * @param process - indicate if the parameter should process or not. 
	 * 					(e.g. sending a command to the device so the value gets propagated to the device)
	 * @throws ParamException
	 */
	protected void setParameter(Param param, Object value, boolean privileged, boolean process) throws ParamException {
		if(param == null) throw new IllegalArgumentException();
		if(!(param instanceof ExternMCUParam)){
			throw new ParamException("INVALID_PARAM_TYPE");
		}
		
		validateParam((ExternMCUParam)param, value);

		//not privileged and the parameter is read only
		if(!privileged && Constants.TRUE_FALSE_MAYBE.TRUE.equals(param.getReadOnlyParameter())){
			throw new ParamException("PARAM_IS_READ_ONLY: "+param);
		}
		//not privileged and the parameter is write only at certain times
		else if(!privileged && Constants.TRUE_FALSE_MAYBE.MAYBE.equals(param.getReadOnlyParameter()) && !ParamUtil.isWriteable(param, parameters)){
			throw new ParamException("PARAM_IS_READ_ONLY: "+param);
		}
		
		
		//need to make sure we are storing the value in the correct data type
		Object paramValue = value;

		// Null or an exact class match is stored as is; for example, an Integer given for a Long
		// parameter goes through figureOutObject.
		if(paramValue == null || value.getClass().equals(param.getClazz())){
			//already have the correct value class
		}
		else {
			try {
				paramValue = ObjectHelper.figureOutObject(param.getClazz(), value);
			} catch (Exception e) {
				//also log the exception, in case it is important to figure out what was the problem, but not all of them.
				log.warn("setParameter() trying to set a value type: "+value.getClass().getName()+" for param: "+param.toString()+". param type should be: "+param.getClazz().getName());
				log.error("Error figuring out value["+value.getClass().getName()+"] for: "+value,e);
				throw new ParamException(e.getMessage(),e);
			}
			
			// A conversion that yields null counts as a failure, the same as an exception.
			if(paramValue == null){
				log.warn("setParameter() trying to set a value type: "+value.getClass().getName()+" for param: "+param.toString()+". param type should be: "+param.getClazz().getName());
				throw new ParamException("CANNOT_FIGURE_OUT_PARAM_VALUE_FROM: "+value);				
			}
		}
		
		// Ranges are checked on the converted value before storing, so a rejected value leaves the
		// map unchanged.
		ParamUtil.validateParam(param, paramValue, paramRanges.get(param));
		// The value is stored before notification, so an exception from notifyParamChange leaves
		// the new value in place.
		parameters.put(param, paramValue);
		
		if(process){
			notifyParamChange((ExternMCUParam)param, paramValue);
		}
		
	}

	protected void addParamRange(Param param, ParamRange paramRange){
		// Registering a range again for the same parameter replaces the earlier one.
		paramRanges.put(param, paramRange);
	}
	
	public void setDevice(Device device) {
		this.device = device;
	}
	public String getDeviceId() {
		// Returns null until a device has been set.
		return device != null ? device.getID() : null;
	}
}
