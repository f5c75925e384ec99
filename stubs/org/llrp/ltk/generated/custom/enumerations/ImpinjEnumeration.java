// Stand-in for the Impinj vendor extension of the LLRP Tool Kit (org.llrp.ltk.generated.custom), which
// ltkjava 1.0.0.7 does not ship and no registry serves. Written in the style of the generated classes
// beside it: vendor 25882 (Impinj), the subtype and fields as the Impinj LLRP extension defines them.
// Common part of the Impinj u16 enumerations: a name per valid value.
package org.llrp.ltk.generated.custom.enumerations;

import org.llrp.ltk.types.LLRPEnumeration;
import org.llrp.ltk.types.UnsignedShort;

abstract class ImpinjEnumeration extends UnsignedShort implements LLRPEnumeration {

	private final String[] names;

	ImpinjEnumeration(int value, String... names) {
		this.names = names;
		set(value);
	}

	public boolean isValidValue(int value) {
		return value >= 0 && value < names.length;
	}

	public int getValue(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) return i;
		}
		return -1;
	}

	public String getName(int value) {
		return isValidValue(value) ? names[value] : "";
	}

	public boolean isValidName(String name) {
		return getValue(name) >= 0;
	}

	public final void set(String name) {
		if (!isValidName(name)) throw new IllegalArgumentException("name " + name + " not allowed for " + getClass().getSimpleName());
		this.value = getValue(name);
	}

	public final void set(int value) {
		if (!isValidValue(value)) throw new IllegalArgumentException("value " + value + " not allowed for " + getClass().getSimpleName());
		this.value = value;
	}

	@Override
	public String toString() {
		return getName(value);
	}
}
