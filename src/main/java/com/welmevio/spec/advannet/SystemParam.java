package com.welmevio.spec.advannet;

import com.welmevio.framework.spec.Param;
import com.welmevio.util.Constants;

/**
 * Parameters of the whole system, addressed by path (e.g. /advannet/processor/&lt;id&gt;/&lt;item&gt;);
 * the value of a constant is its path. The &lt;id&gt; is the processor's instance.unique-id without
 * its PROCESSOR_ prefix, lower-cased: "echo" names PROCESSOR_ECHO. parameters.xml names them under
 * &lt;system&gt;, by constant name or path.
 */
public enum SystemParam implements Param {
	PROCESSOR_ECHO_ENABLED("/advannet/processor/echo/enabled", Boolean.class),
	PROCESSOR_ECHO_VERBOSE("/advannet/processor/echo/verbose", Boolean.class),
	PROCESSOR_ECHO_EPC_ENCODING("/advannet/processor/echo/epcEncoding", String.class),
	PROCESSOR_FILTER_ENABLED("/advannet/processor/filter/enabled", Boolean.class),
	PROCESSOR_FILTER_REG_EXP_FILTER("/advannet/processor/filter/regExpFilter", String.class),
	PROCESSOR_FILTER_EPC_ENCODING("/advannet/processor/filter/epcEncoding", String.class);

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
