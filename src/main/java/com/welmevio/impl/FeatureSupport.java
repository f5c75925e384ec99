/*
 * Base for configurable features: on init it works out which class the feature reports as, and it
 * serializes that class's simple name, plus each parameter with its options, into an XML map.
 * Subclasses supply getParameters and getOptions; hidden attributes are only collected here.
 */
package com.welmevio.impl;

import com.welmevio.spec.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

public abstract class FeatureSupport extends InitializableBase implements Feature{

	protected static ClassLog log = ClassLogFactory.getLog("[MCU]");
	protected Class featureClass;
	
	/**
	 * When featureClass is configured but cannot be loaded, the error is logged and the field
	 * stays null, which makes getId return an empty string.
	 */
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		String className = ch.getString("featureClass");
		if(!ObjectHelper.isVoid(className)){
			try {
				this.featureClass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				log.error("", e);
			}
		}else{
			this.featureClass = getClass();
		}
	}
	
	public Class getFeatureClass(){
		return this.featureClass;
	}
	
	public String getId(){
		return ""+(getFeatureClass() != null ? getFeatureClass().getSimpleName():"");
	}

	/**
	 * Writes the class alias and id, then adds one "option" child per parameter under "options",
	 * its allowed values joined by commas.
	 */
	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m,"class",ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setString(m,"id",getId());
		Map tmp = new HashMap();
		for(String option : getParameters()){
			Map m2 = new HashMap();
			XMLMarshallableUtil.setString(m2,"name",option);
			XMLMarshallableUtil.setString(m2,"options",StringUtil.joinArray(getOptions(option),","));
			XMapUtil.addMultipleChild(tmp, "option", m2);
		}
		m.put("options",tmp);
		return m;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException {
	
	}
	
	/**
	 * Created lazily by whichever add method runs first; both adds are synchronized so that
	 * creation is not duplicated.
	 */
	private Collection<String> atts = null;
	public synchronized void addHiddenAttribute(String att){
		if(atts == null)
			atts = new ArrayList<String>();
		atts.add(att);
	}

	public synchronized void addHiddenAttributes(Collection<String> atts){
		if(this.atts == null)
			this.atts = new ArrayList<String>();
		this.atts.addAll(atts);
	}
	
	public void setFeatureClass(Class<?> clazz){
		featureClass = clazz;
	}
}
