package net.ihg.framework.kernel;

/**
 * A named session that a ContextExecute block runs in.
 */
public class Session {

	private final String name;

	public Session(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "Session[" + name + "]";
	}
}
