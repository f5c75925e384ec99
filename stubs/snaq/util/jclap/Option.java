// Stand-in for snaq.util.jclap.Option (the JCLAP command-line parser, not served by any registry):
// one declared option, with its short/long names, whether it takes a value and the values parsed.
package snaq.util.jclap;

import java.util.ArrayList;
import java.util.List;

public class Option<T> {

	final String shortName;
	final String longName;
	final String description;
	final Class<T> type;
	final boolean mandatory;
	final boolean allowMany;
	final List<T> values = new ArrayList<T>();

	Option(String shortName, String longName, String description, Class<T> type, boolean mandatory, boolean allowMany) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
		this.type = type;
		this.mandatory = mandatory;
		this.allowMany = allowMany;
	}

	boolean takesValue() {
		return type != Boolean.class;
	}

	/** Converts one argument to the option's type. */
	T convert(String s) throws OptionException {
		try {
			if (type == Integer.class) return type.cast(Integer.valueOf(s.trim()));
			if (type == Boolean.class) {
				if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) throw new IllegalArgumentException(s);
				return type.cast(Boolean.valueOf(s));
			}
			return type.cast(s);
		} catch (IllegalArgumentException e) {
			throw new OptionException(OptionException.Type.ILLEGAL_OPTION_VALUE, "-" + shortName + " " + s);
		}
	}

	@Override
	public String toString() {
		return "-" + shortName + ", --" + longName;
	}
}
