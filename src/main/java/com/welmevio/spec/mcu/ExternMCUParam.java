package com.welmevio.spec.mcu;

import com.welmevio.framework.spec.Param;
import com.welmevio.util.Constants;

/**
 * Parameters of an external MCU (on a UART). This version defines none.
 */
public enum ExternMCUParam implements Param {
	;

	private final Class clazz;

	ExternMCUParam(Class clazz) {
		this.clazz = clazz;
	}

	@Override
	public String getPath() {
		return "/externmcu/" + name();
	}

	@Override
	public Class getClazz() {
		return clazz;
	}

	@Override
	public Constants.TRUE_FALSE_MAYBE getReadOnlyParameter() {
		return Constants.TRUE_FALSE_MAYBE.FALSE;
	}
}
