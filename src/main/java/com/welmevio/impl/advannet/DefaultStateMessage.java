/*
 * Holds one status message, made of a type, a text, an error stack trace kept as a string and a
 * date, and converts it to and from the XMap form. hashCode uses only type and text, and
 * DefaultAdvanNetInstance uses that hash as the cache key, so a message with the same type and
 * text replaces an older one. fromXMap tries the type name against AdvanNetEventType, then
 * DeviceEvent.EventType, then DeviceMultiEvent.EventType.
 */
package com.welmevio.impl.advannet;

import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.spec.advannet.StateMessage;
import com.welmevio.spec.advannet.StateMessageSetter;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.DeviceMultiEvent;

import java.util.Date;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.EnumUtil;
import net.ihg.util.ExceptionUtil;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.AbstractXMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultStateMessage extends AbstractXMLMarshallable implements StateMessage, StateMessageSetter {

	protected EventBaseType type;
	protected String msg;
	protected String error;
	protected Date date;
	
	
	//ensures that the factory is created.
	static {
		ClassFactoryManager.getGlobal().getInstance("STATE_MESSAGE");
	}
	
	/**
	 * Leaves type null, and hashCode and toXMap dereference type, so setType or fromXMap must run
	 * before either is called.
	 */
	public DefaultStateMessage() { }
	
	/**
	 * Stores the error as a stack-trace string and stamps the current date.
	 */
	public DefaultStateMessage(EventBaseType type, String msg, Throwable error) {
		this.type = type;
		this.msg = msg;
		this.error = ExceptionUtil.stack2string(error);
		this.date = new Date();
	}
	
	/**
	 * Example: a type with hash 7 and a null text gives 7 + 0 = 7. The sum wraps on int overflow.
	 */
	public int hashCode() {
		int hash = type.hashCode();
		int hash2 = msg != null ? msg.hashCode() : 0;
		return hash + hash2;
	}
	
	public EventBaseType getType() {
		return type;
	}
	
	public String getMessage() {
		return msg;
	}
	
	public String getError() {
		return error;
	}
	
	public Date getDate() {
		return date;
	}

	/**
	 * The first enum that matches the name wins; if none matches, type stays null. A missing
	 * "error" key leaves error null.
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		String tmp = XMLMarshallableUtil.getString(m, "type");
		type = EnumUtil.getEnumForString(AdvanNetEvent.AdvanNetEventType.class, tmp); //TODO
		if(type == null) {
			type = EnumUtil.getEnumForString(DeviceEvent.EventType.class, tmp); //TODO
		}
		if(type == null) {
			type = EnumUtil.getEnumForString(DeviceMultiEvent.EventType.class, tmp); //TODO
		}
		
		msg = XMLMarshallableUtil.getString(m, "msg");
			
		error = XMLMarshallableUtil.getString(m, "error", null);
		date = XMLMarshallableUtil.getDate(m, "date");
	}
	
	/**
	 * "class" holds the alias of the runtime class, so a subclass writes its own alias. "error" is
	 * omitted when null, which fromXMap reads back as null.
	 */
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "class", 
				ClassFactoryUtil.getJavaClassnameAlias(this.getClass().getName()));
		XMLMarshallableUtil.setString(m, "type", type.toString());

		XMLMarshallableUtil.setDate(m, "date", date);
		
		XMLMarshallableUtil.setString(m, "msg", msg);
		
		if(error != null) {
			XMLMarshallableUtil.setString(m, "error", error);
		}
		return m;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("StateMessage["+type+"-"+date+"]"); 
		sb.append(msg);
		if(error != null) {
			sb.append(StringUtil.NEW_LINE);
			sb.append(error);
		}
		return sb.toString();
		
	}
	
	
	//setters
	
	public void setType(EventBaseType type) {
		this.type = type;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public void setMessage(String msg) {
		this.msg = msg;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	
	/**
	 * Converts the Throwable the same way the constructor does, replacing any earlier error text.
	 */
	public void setError(Throwable error) {
		this.error = ExceptionUtil.stack2string(error);
	}
	
}
