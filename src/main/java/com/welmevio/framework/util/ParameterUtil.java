/*
 * Builds fixed Parameter objects from a key, type, description and current value. The values never
 * change after creation, and the object prints as key=value.
 */
package com.welmevio.framework.util;

import com.welmevio.framework.spec.Parameter;

public class ParameterUtil {

	public static Parameter createParameter(final String key, final Class requiredType, final String description, final Object currentValue) {
		return new Parameter() {
			public String getKey() {
				return key;
			}

			public Class getRequiredType() {
				return requiredType;
			}

			public String getDescription() {
				return description;
			}

			public Object getCurrentValue() {
				return currentValue;
			}

			public String toString() {
				return key + "=" + currentValue;
			}
		};
	}
}
