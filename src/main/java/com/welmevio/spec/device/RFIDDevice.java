/*
 * Describes a piece of RF hardware by its model and a store of parameters keyed by Param. Each
 * parameter can be read as an Object, int or long, set, set only if absent, and asked for its
 * allowed values.
 */
package com.welmevio.spec.device;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A piece of RF hardware of a device (reader, multiplexer) with its parameters.
 */
@SuppressWarnings("rawtypes")
public interface RFIDDevice extends XMLMarshallable, Comparable {

	public String getModel();

	/**
	 * Every parameter read and write can throw ParamException, including the int and long forms.
	 */
	public Object getParameter(Param param) throws ParamException;

	public int getIntParameter(Param param) throws ParamException;

	public long getLongParameter(Param param) throws ParamException;

	public void setParameter(Param param, Object value) throws ParamException;

	public void setParameter(Param param, int value) throws ParamException;

	public void setParameter(Param param, long value) throws ParamException;

	public void setParameterIfNotExists(Param param, Object value) throws ParamException;

	public void setParameterIfNotExists(Param param, int value) throws ParamException;

	public void setParameterIfNotExists(Param param, long value) throws ParamException;

	/** The values the parameter may take. */
	public Object[] getParameterOptions(Param param);
}
