package com.welmevio.spec.advannet;

import com.welmevio.framework.spec.Param;
import com.welmevio.util.Constants;

/**
 * Parameters of the whole system, addressed by path (e.g. /advannet/processor/&lt;id&gt;/&lt;item&gt;);
 * the value of a constant is its path. This version defines no system parameter, so the "system"
 * entries of parameters.xml are reported as unknown.
 */
public enum SystemParam implements Param {
	;

	private final String path;
	private final Class clazz;

	SystemParam(String path, Class clazz) {
		this.path = path;
		this.clazz = clazz;
	}

	@Override
	public String getValue() {
		return path;
	}

	@Override
	public String getPath() {
		return path;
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
