// Stand-in for snaq.util.jclap.OptionException (the JCLAP command-line parser, not served by any
// registry): thrown for bad command-line input, with the kind of fault and the option or text involved.
package snaq.util.jclap;

public class OptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Type {
		UNKNOWN_OPTION, ILLEGAL_OPTION_VALUE, MISSING_OPTION, MISSING_VALUE, TOO_MANY_VALUES
	}

	private final Type type;
	private final Option<?> option;

	public OptionException(Type type, String message) {
		super(type + ": " + message);
		this.type = type;
		this.option = null;
	}

	public OptionException(Type type, Option<?> option) {
		super(type + ": " + option);
		this.type = type;
		this.option = option;
	}

	public Type getType() {
		return type;
	}

	public Option<?> getOption() {
		return option;
	}
}
