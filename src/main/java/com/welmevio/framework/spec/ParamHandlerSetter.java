package com.welmevio.framework.spec;

/**
 * An object whose parameters can be read and also written past their read-only flags.
 */
public interface ParamHandlerSetter {

	Object getParameter(Param param) throws ParamException;

	void setParameterPrivileged(Param param, Object value) throws ParamException;

	void setParameterPrivileged(Param param, Object value, boolean ifNotExists) throws ParamException;
}
