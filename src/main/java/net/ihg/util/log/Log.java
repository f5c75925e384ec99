/*
 * Forwards static calls to one shared ClassLog named GLOBAL, fetched when the class loads, so the
 * same threshold and console switch apply as for named logs.
 */
package net.ihg.util.log;

/** Static shortcuts to a global logger. */
public class Log {

	private static final ClassLog log = ClassLogFactory.getLog("GLOBAL");

	public static void debug(Object msg) {
		log.debug(msg);
	}

	public static void info(Object msg) {
		log.info(msg);
	}

	public static void warn(Object msg) {
		log.warn(msg);
	}

	public static void error(Object msg) {
		log.error(msg);
	}

	public static void fatal(Object msg) {
		log.fatal(msg);
	}

	public static void error(Object msg, Throwable t) {
		log.error(msg, t);
	}
}
