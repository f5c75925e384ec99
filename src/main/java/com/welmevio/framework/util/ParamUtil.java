package com.welmevio.framework.util;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.ParamHandlerSetter;
import com.welmevio.framework.spec.ParamRange;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Parameters in their "nice" XML form: one element per parameter, named after the enum constant,
 * holding its value (&lt;params&gt;&lt;INV_READ_TIME&gt;500&lt;/INV_READ_TIME&gt;&lt;/params&gt;).
 */
public class ParamUtil {

	private static final ClassLog log = ClassLogFactory.getLog("[PARAMS]");

	/**
	 * The entries of m whose key names a constant of the Param enum, with their values as read.
	 * Unknown names are logged and skipped; a null map gives an empty one.
	 */
	public static Map<Param, Object> fromNiceXML(Map m, Class<? extends Param> paramClass) {
		Map<Param, Object> result = new LinkedHashMap<Param, Object>();
		if (m == null) {
			return result;
		}
		Param[] constants = paramClass.getEnumConstants();
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Param p = find(constants, String.valueOf(e.getKey()));
			if (p == null) {
				log.warn("Unknown " + paramClass.getSimpleName() + ": " + e.getKey());
			} else {
				result.put(p, e.getValue());
			}
		}
		return result;
	}

	private static Param find(Param[] constants, String name) {
		if (constants != null) {
			for (Param p : constants) {
				if (p.name().equals(name) || name.equals(p.getValue())) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * The values of the parameters of paramClass held by source (a Map of Param to value, or a
	 * ParamHandlerSetter), as name to text. Parameters without a value are left out.
	 */
	public static Map toNiceXML(Class<? extends Param> paramClass, Object source) throws ParamException {
		Map result = new LinkedHashMap();
		for (Param p : paramClass.getEnumConstants()) {
			Object v;
			if (source instanceof Map) {
				v = ((Map) source).get(p);
			} else if (source instanceof ParamHandlerSetter) {
				try {
					v = ((ParamHandlerSetter) source).getParameter(p);
				} catch (ParamException e) {
					continue;
				}
			} else {
				throw new ParamException("Cannot read parameters from " + source);
			}
			if (v != null) {
				result.put(p.name(), toText(v));
			}
		}
		return result;
	}

	private static String toText(Object v) {
		if (!v.getClass().isArray()) {
			return v.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Array.getLength(v); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(Array.get(v, i));
		}
		return sb.toString();
	}

	/**
	 * A MAYBE parameter is writable while its condition parameter is true in the current values.
	 */
	public static boolean isWriteable(Param param, Map<Param, Object> values) {
		Param cond = param.getCondition();
		return cond == null || isTrue(values.get(cond));
	}

	/** As isWriteable, reading the condition from the device (a remote one answers from its cache). */
	public static boolean isWriteable(Param param, com.welmevio.advannetlib.spec.device.Device device) throws ParamException {
		Param cond = param.getCondition();
		return cond == null || isTrue(device.getParameter(cond));
	}

	private static boolean isTrue(Object v) {
		return v != null && Boolean.parseBoolean(v.toString());
	}

	/**
	 * Refuses a value outside the range or the parameter's options.
	 */
	public static void validateParam(Param param, Object value, ParamRange range) throws ParamException {
		if (range != null && !range.isValid(value)) {
			throw new ParamException("PARAM_OUT_OF_RANGE: " + param + "=" + value + " " + range, ParamException.OUT_OF_BOUNDS, range.getAllowedValue(value));
		}
		Object[] options = param.getOptions();
		if (options != null && value != null) {
			for (Object o : options) {
				if (value.equals(o) || value.toString().equals(String.valueOf(o))) {
					return;
				}
			}
			throw new ParamException("PARAM_OPTION_NOT_DEFINED: " + param + "=" + value);
		}
	}
}
