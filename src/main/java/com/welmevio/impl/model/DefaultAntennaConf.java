/*
 * Holds an antenna's power, sensitivity and read time, and moves them between configuration, an
 * XML map and a byte form. onInit loads all three from the configuration helper. The map form
 * carries only power and sensitivity, and the byte form carries only power as decimal text, so
 * each round trip keeps a different subset of the fields.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.model.AntennaConf;
import com.welmevio.spec.model.AntennaConfSetter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultAntennaConf extends InitializableBase implements AntennaConf, AntennaConfSetter{
	static {ClassFactoryManager.getGlobal().getInstance("ANTENNA_CONF");}
	
	public DefaultAntennaConf() {}
	public DefaultAntennaConf(BigDecimal power,	BigDecimal sensitivity, int readTime) {
		this.power = power;
		this.sensitivity = sensitivity;
		this.readTime = readTime;
	}
	
	/***************************
	 *  INITIALIZATION SECTION *
	 ***************************/	
	@Override
	public void onInit() {
		// Runs the base initialization first, before the configuration helper is read.
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// A value is read only when its raw string is non-void. Otherwise the field is cleared, so
		// re-initializing after a key is removed drops the old value.
		if(!ObjectHelper.isVoid(ch.getString("power"))) {
			power = ch.getBigDecimal("power", null);
		} else {
			power = null;
		}
		
		if(!ObjectHelper.isVoid(ch.getString("sensitivity"))) {
			sensitivity = ch.getBigDecimal("sensitivity", null);
		} else {
			sensitivity = null;
		}
		
		if(!ObjectHelper.isVoid(ch.getString("readTime"))) {
			// -1 marks an unset read time, both for a missing key and as the helper's fallback.
			readTime = ch.getInt("readTime", -1);
		} else {
			readTime = -1;
		}
		
	}
	
	
	/**************
	 * PROPERTIES *
	 **************/
	//power
	private BigDecimal power;
	//sensitivity
	private BigDecimal sensitivity;
	//read time
	private int readTime;
	@Override
	public BigDecimal getPower() {					return this.power;}
	@Override
	public BigDecimal getSensitivity() {			return this.sensitivity;}
	@Override
	public int getReadTime() {					return this.readTime;}
	
	
	/*****************
	 * MARSHALLABLES *
	 *****************/	
	public Map toXMap() {
		Map m = new LinkedHashMap();
		// The "class" entry holds the alias of the runtime class name.
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setBigDecimal(m, "power", this.power);
		XMLMarshallableUtil.setBigDecimal(m, "sensitivity", this.sensitivity);
		return m;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException {
		// A void or absent entry sets the field to null rather than keeping its previous value.
		if(!ObjectHelper.isVoid(m.get("power"))) {
			this.power = XMLMarshallableUtil.getBigDecimal(m, "power");
		} else {
			this.power = null;
		}
		if(!ObjectHelper.isVoid(m.get("sensitivity"))) {
			this.sensitivity = XMLMarshallableUtil.getBigDecimal(m, "sensitivity");
		} else {
			this.sensitivity = null;
		}
	}

	public byte[] toByteArray() {
		// Null power gives an empty array; otherwise 30.5 becomes the bytes of the text "30.5" in
		// the platform charset.
		return this.power != null?this.power.toString().getBytes():new byte[0];
	}

	public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException {
		// Zero length leaves power untouched, so an empty array does not reset an existing value.
		// Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
		if(length > 0) {
			this.power = new BigDecimal(new String(content, offset, length));
		}
	}

	@Override
	public void fromByteArray(byte[] content) throws InvalidFormatException {		fromByteArray(content, 0, content.length);}
	
	public void addHiddenAttribute(String att) {}
	public void addHiddenAttributes(Collection<String> atts) {}

	public static void main(String[] args) {
		try {
			// Round-trips 30.5 and then null through the byte form and prints each result.
			DefaultAntennaConf c = new DefaultAntennaConf();
			c.power = new BigDecimal("30.5");
						
			byte[] bb = c.toByteArray();
			DefaultAntennaConf c2 = new DefaultAntennaConf();
			c2.fromByteArray(bb);
			System.out.println(c2.getPower());
			c.power = null;
			
			byte[] bb1 = c.toByteArray();
			c2 = new DefaultAntennaConf();
			c2.fromByteArray(bb1);
			System.out.println(c2.getPower());
		} catch(Exception e) {e.printStackTrace();}
	}
	
	
	public void setPower(BigDecimal power) {this.power = power;}
	public void setSensitivity(BigDecimal sens) {this.sensitivity = sens;}
	public void setReadTime(int time) {this.readTime = time;}
}
