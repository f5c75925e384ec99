package com.welmevio.util;

import com.welmevio.util.alias.TypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapUtil;

/**
 * Reads parameter definitions and checks values against them.
 */
public class SpecifiableUtil {

	private SpecifiableUtil() {
	}

	/**
	 * A Spec from its XMap: params/param entries with name, default, typedef and
	 * options/option values.
	 */
	public static Spec fomXMap(Map m) {
		Spec spec = new Spec();
		List<Map> params = XMapUtil.getMultipleChild(m, "params", "param");
		if (params != null) {
			for (Map p : params) {
				List<Object> options = XMapUtil.getMultipleChild(p, "options", "option");
				spec.getParams().add(new Spec.Param(XMLMarshallableUtil.getString(p, "name"), p.get("default"),
						options == null ? null : new ArrayList<Object>(options), XMLMarshallableUtil.getString(p, "typedef")));
			}
		}
		return spec;
	}

	/**
	 * True when the value fits the parameter: one of its options when it has some (compared as
	 * text), and convertible to its typedef's class. strict: a null value fails.
	 */
	public static boolean verifyValue(Spec.Param p, Object value, boolean strict) {
		if (value == null)
			return !strict;
		if (!p.getOptions().isEmpty()) {
			boolean found = false;
			for (Object o : p.getOptions())
				found |= String.valueOf(o).equals(value.toString());
			if (!found)
				return false;
		}
		if (p.getTypedef() != null) {
			try {
				Object t = ClassFactoryManager.getGlobal().getInstance(p.getTypedef());
				if (t instanceof TypeDefinition)
					ObjectHelper.figureOutObject(Class.forName(((TypeDefinition) t).getJavaClass()), value);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
