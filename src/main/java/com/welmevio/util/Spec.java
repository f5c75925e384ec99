package com.welmevio.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The definition of the parameters an object accepts: each with its name, default value,
 * allowed options (none: any value) and type (a typedef alias of the class factory).
 */
public class Spec {

	public static class Param {
		private final String name;
		private final Object def;
		private final List<Object> options;
		private final String typedef;

		public Param(String name, Object def, List<Object> options, String typedef) {
			this.name = name;
			this.def = def;
			this.options = options == null ? Collections.emptyList() : options;
			this.typedef = typedef;
		}

		public String getName() {
			return name;
		}

		public Object getDefault() {
			return def;
		}

		public List<Object> getOptions() {
			return options;
		}

		public String getTypedef() {
			return typedef;
		}

		public String toString() {
			return name + "(" + typedef + ")";
		}
	}

	private final List<Param> params = new ArrayList<Param>();

	public List<Param> getParams() {
		return params;
	}
}
