// Stand-in for snaq.util.jclap.CLAParser (the JCLAP command-line parser, not served by any
// registry): options are declared with a short and a long name, parse() reads "-x value",
// "--long value", "--long=value" and boolean flags ("-v", "--verbose", "--verbose=false"),
// and the getters return the parsed values or the caller's default.
package snaq.util.jclap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CLAParser {

	private final Map<String, Option<?>> options = new LinkedHashMap<String, Option<?>>();

	public Option<String> addStringOption(String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
		return add(new Option<String>(shortName, longName, description, String.class, mandatory, allowMany));
	}

	public Option<Integer> addIntegerOption(String shortName, String longName, String description, boolean mandatory, boolean allowMany) {
		return add(new Option<Integer>(shortName, longName, description, Integer.class, mandatory, allowMany));
	}

	public Option<Boolean> addBooleanOption(String shortName, String longName, String description, boolean allowMany) {
		return add(new Option<Boolean>(shortName, longName, description, Boolean.class, false, allowMany));
	}

	private <T> Option<T> add(Option<T> o) {
		if (options.containsKey(o.shortName)) throw new IllegalArgumentException("Option already defined: -" + o.shortName);
		options.put(o.shortName, o);
		return o;
	}

	public void parse(String[] args) throws OptionException {
		for (Option<?> o : options.values()) o.values.clear();
		for (int i = 0; args != null && i < args.length; i++) {
			String a = args[i];
			// Arguments that are no option are left to the caller, as before.
			if (!a.startsWith("-") || a.length() < 2) continue;
			String name;
			String value = null;
			Option<?> o;
			if (a.startsWith("--")) {
				name = a.substring(2);
				int eq = name.indexOf('=');
				if (eq >= 0) {
					value = name.substring(eq + 1);
					name = name.substring(0, eq);
				}
				o = findLong(name);
			} else {
				name = a.substring(1, 2);
				if (a.length() > 2) value = a.substring(2);
				o = options.get(name);
			}
			if (o == null) throw new OptionException(OptionException.Type.UNKNOWN_OPTION, a);
			if (o.takesValue() && value == null) {
				if (i + 1 >= args.length) throw new OptionException(OptionException.Type.MISSING_VALUE, o);
				value = args[++i];
			}
			if (!o.allowMany && !o.values.isEmpty()) throw new OptionException(OptionException.Type.TOO_MANY_VALUES, o);
			addValue(o, value == null ? "true" : value);
		}
		for (Option<?> o : options.values()) {
			if (o.mandatory && o.values.isEmpty()) throw new OptionException(OptionException.Type.MISSING_OPTION, o);
		}
	}

	private <T> void addValue(Option<T> o, String value) throws OptionException {
		o.values.add(o.convert(value));
	}

	private Option<?> findLong(String name) {
		for (Option<?> o : options.values()) {
			if (o.longName.equals(name)) return o;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> Option<T> getOption(String shortName, Class<T> type) {
		Option<?> o = options.get(shortName);
		if (o == null || o.type != type) throw new IllegalArgumentException("No " + type.getSimpleName() + " option -" + shortName);
		return (Option<T>) o;
	}

	private <T> T first(String shortName, Class<T> type, T def) {
		Option<T> o = getOption(shortName, type);
		return o.values.isEmpty() ? def : o.values.get(0);
	}

	public String getStringOptionValue(String shortName, String def) {
		return first(shortName, String.class, def);
	}

	public List<String> getStringOptionValues(String shortName) {
		return new ArrayList<String>(getOption(shortName, String.class).values);
	}

	public int getIntegerOptionValue(String shortName, int def) {
		return first(shortName, Integer.class, def);
	}

	public boolean getBooleanOptionValue(String shortName, boolean def) {
		return first(shortName, Boolean.class, def);
	}

	public void printUsage(PrintStream out, boolean extended) {
		out.println("Options:");
		for (Option<?> o : options.values()) {
			StringBuilder sb = new StringBuilder("  -").append(o.shortName).append(", --").append(o.longName);
			if (o.takesValue()) sb.append(" <").append(o.type.getSimpleName().toLowerCase()).append('>');
			if (o.mandatory) sb.append(" (mandatory)");
			if (o.allowMany) sb.append(" (repeatable)");
			out.println(sb);
			if (extended && o.description != null) out.println("        " + o.description);
		}
	}
}
