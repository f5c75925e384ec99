/*
 * Checks a parameter value against optional bounds and an optional list of allowed values, and
 * suggests an allowed value. Bounds are kept as BigDecimal so that integer and floating inputs
 * compare by their printed form.
 */
package com.welmevio.framework.impl.spec;

import java.math.BigDecimal;
import java.util.Arrays;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamRange;

/**
 * A numeric range (bounds in either order; a null bound is open), optionally exclusive, and/or a
 * list of allowed values.
 */
public class ParamRangeSupport implements ParamRange {

	private final Param param;
	private final BigDecimal low;
	private final BigDecimal high;
	private final boolean exclusive;
	private final Object[] values;

	public ParamRangeSupport(Param param, Number a, Number b, boolean exclusive, Object[] values) {
		this.param = param;
		// Parsing toString keeps the printed value, so a Double 0.1 becomes exactly 0.1 and not
		// its binary expansion.
		BigDecimal x = a == null ? null : new BigDecimal(a.toString());
		BigDecimal y = b == null ? null : new BigDecimal(b.toString());
		// Swapped so that low is never above high: bounds (10, 2) give low 2 and high 10.
		if (x != null && y != null && x.compareTo(y) > 0) {
			BigDecimal t = x;
			x = y;
			y = t;
		}
		this.low = x;
		this.high = y;
		this.exclusive = exclusive;
		this.values = values;
	}

	public Param getParam() {
		return param;
	}

	public boolean isValid(Object value) {
		// The list test uses equals, so an Integer 5 does not match a Long 5; a value missing from
		// the list fails even when it is inside the bounds.
		if (values != null && !Arrays.asList(values).contains(value)) {
			return false;
		}
		// Values that are not numbers skip the bound checks.
		if (value instanceof Number && (low != null || high != null)) {
			BigDecimal v = new BigDecimal(value.toString());
			// With low 2, the value 2 passes when the range is inclusive and fails when it is
			// exclusive.
			if (low != null && (exclusive ? v.compareTo(low) <= 0 : v.compareTo(low) < 0)) {
				return false;
			}
			if (high != null && (exclusive ? v.compareTo(high) >= 0 : v.compareTo(high) > 0)) {
				return false;
			}
		}
		return true;
	}

	public Object getAllowedValue(Object value) {
		if (value instanceof Number && (low != null || high != null)) {
			BigDecimal v = new BigDecimal(value.toString());
			// Below low gives low and above high gives high, so with bounds [2,10] the value 12
			// gives BigDecimal 10; exclusivity is not applied here.
			if (low != null && v.compareTo(low) < 0) {
				return low;
			}
			if (high != null && v.compareTo(high) > 0) {
				return high;
			}
		}
		// Otherwise, for a value inside the bounds or one that is not a number, the first listed
		// value or null is given, even when the value is already valid.
		return values != null && values.length > 0 ? values[0] : null;
	}

	public String toString() {
		return param + (values != null ? Arrays.toString(values) : "") + "[" + low + "," + high + "]";
	}
}
