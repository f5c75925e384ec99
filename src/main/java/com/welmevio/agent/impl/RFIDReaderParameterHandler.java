/*
 * Exposes three reader settings (power, sensitivity and inventory read time) as parameters, and
 * writes a value to every reader in the set passed to setReaders. getParameters lists the settings
 * under a key prefix with no current value. getKeys lists them with values read from the reader,
 * but only for a single-reader set. applyParameter writes one setting to each reader in turn.
 */
package com.welmevio.agent.impl;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.util.ParameterUtil;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ihg.framework.util.LDUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

public class RFIDReaderParameterHandler implements ParameterHandler {
	private final static ClassLog log = ClassLog.getClassLog(RFIDReaderParameterHandler.class.getName());
	private final static String POWER_PROP = "power";
	private final static String SENSITIVITY_PROP = "sensitivity";
	private final static String READTIME_PROP = "readtime";

	private Set<RFIDReader> readers;
	
	public void setReaders(Set<RFIDReader> readers) {
		this.readers = readers;
	}

	/**
	 * Each key is preKey plus the setting name, so "all/" gives "all/power", and each current
	 * value is null.
	 */
	public static List<Parameter> getParameters(String preKey){
		List<Parameter> l = new ArrayList<Parameter>();
		l.add(ParameterUtil.createParameter(preKey+POWER_PROP, BigDecimal.class, LDUtil.getLD("rfid.reader.params.power"),null));
		l.add(ParameterUtil.createParameter(preKey+SENSITIVITY_PROP, Integer.class, LDUtil.getLD("rfid.reader.params.sensitivity"),null));
		l.add(ParameterUtil.createParameter(preKey+READTIME_PROP, Integer.class, LDUtil.getLD("rfid.reader.params.readtime"),null));
		return l;
	}
	/**
	 * Returns true once any reader took the value and false for an empty set; an unrecognised key
	 * is only logged but still counts as executed. The first exception returns false, and readers
	 * earlier in the set keep the value already written.
	 */
	public boolean applyParameter(String key, Object value){
		boolean executed = false;
		for(RFIDReader reader:readers){
			try{
				if (POWER_PROP.equals(key)){
					reader.setPower(ObjectHelper.figureOutBigDecimal(value, null, true));
				}else if (SENSITIVITY_PROP.equals(key)){
					reader.setSensitivity(ObjectHelper.figureOutBigDecimal(value, null, true));
				}else if (READTIME_PROP.equals(key)){
					reader.setParameter(ReaderParam.INV_READ_TIME, ObjectHelper.figureOutInteger(value, 0,true));
				}else{
					log.warn("handleReaderParam() unhandled property: "+key);
				}
				executed = true;
			}catch(Exception e){
				log.warn("handleReaderParam() error setting property: "+key+" with value["+(value == null ? "null" : value.getClass().getName())+"]: "+value);
				return false;
			}
		}
		return executed;
	}

	public Iterator<Parameter> getKeys() {
		List<Parameter> l = new ArrayList<Parameter>();
		// With zero or several readers no values are read and the returned iterator is empty.
		if (readers.size()==1){
			RFIDReader reader = readers.iterator().next();
			l.add(ParameterUtil.createParameter(POWER_PROP, BigDecimal.class, LDUtil.getLD("rfid.reader.params.power"),	reader.getPower()));
			l.add(ParameterUtil.createParameter(SENSITIVITY_PROP, Integer.class, LDUtil.getLD("rfid.reader.params.sensitivity"),	reader.getSensitivity()));
			
			Integer readTime;
			try {
				readTime = (Integer) reader.getParameter(ReaderParam.INV_READ_TIME);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}
			l.add(ParameterUtil.createParameter(READTIME_PROP, Integer.class, LDUtil.getLD("rfid.reader.params.readtime"),	readTime));
			
		}
		return l.iterator();
	}
	

}
