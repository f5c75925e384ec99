/*
 * A set of named attributes attached to one level of the reader context. The map is created on the
 * first set, and gets or removes on an item with no map return null or do nothing. All attribute
 * access is synchronized on the item.
 */
package com.welmevio.reader.context;

import java.util.HashMap;
import java.util.Map;

class ReaderContextItem implements Cloneable {
	private Map attributes;

	void onPop() {
		// noop by default
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same attributes map as the
	 * original.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error("This should never happen!");
		}
	}

	synchronized Object getAttribute(String attname) {
		if (attributes == null) {
			return null;
		}

		return attributes.get(attname);
	}

	synchronized void setAttribute(String attname, Object value) {
		if (attributes == null) {
			attributes = new HashMap();
		}

		attributes.put(attname, value);
	}

	synchronized void resetAttribute(String attname) {
		if (attributes == null)
			return;

		attributes.remove(attname);
	}
}
