package com.welmevio.framework.spec;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

/**
 * The allowed values per kind of object, configured by the kind's simple class name: a
 * comma-separated list or repeated "value" elements, e.g.
 * &lt;ActuatorEvent&gt;&lt;value&gt;GPI&lt;/value&gt;&lt;value&gt;TAG_READ&lt;/value&gt;&lt;/ActuatorEvent&gt;.
 */
public class AllowedValuesSet extends InitializableBase {

	public AllowedValues getAllowedObjects(Class<? extends Identifiable> classname) {
		ConfigurationHelper ch = getConfigurationHelper();
		Object o = ch.get(classname.getSimpleName());
		final Set<String> allowed = new LinkedHashSet<String>();
		if (o instanceof Map) {
			o = ((Map) o).get("value");
		}
		if (o instanceof List) {
			for (Object v : (List) o) {
				allowed.add(String.valueOf(v).trim());
			}
		} else if (o != null) {
			for (String v : o.toString().split(",")) {
				if (!v.trim().isEmpty()) {
					allowed.add(v.trim());
				}
			}
		}
		final Collection<String> view = Collections.unmodifiableSet(allowed);
		return () -> view;
	}
}
