package net.ihg.util.log;

/** Switches the console logger on or off (an embedding host may bring its own). */
public class LogManager {

	static volatile boolean enabled = true;

	public static void useDefaultLogger(boolean use) {
		enabled = use;
	}
}
