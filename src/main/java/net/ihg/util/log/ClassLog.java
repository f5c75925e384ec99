/*
 * Each ClassLog carries only its name and sends every level method through the private log method.
 * That method checks the LOG_LEVEL threshold in Logger on every call, then either hands the
 * message to java.util.logging when LogManager has switched the console off, or prints a
 * timestamped line itself. Instances come from ClassLogFactory, so callers asking for the same
 * name share one object.
 */
package net.ihg.util.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Named logger that prints to the console with time, level and name. The threshold comes from
 * the system property LOG_LEVEL (TRACE, DEBUG, INFO, WARN, ERROR, FATAL; default INFO).
 */
public class ClassLog {

	private final String name;

	public ClassLog(String name) {
		this.name = name;
	}

	public static ClassLog getClassLog(String name) {
		return ClassLogFactory.getLog(name);
	}

	public static ClassLog getClassLog(Class<?> clazz) {
		return ClassLogFactory.getLog(clazz);
	}

	public String getClassname() {
		return name;
	}

	public boolean isTraceEnabled() {
		return Logger.isEnabled(Logger.Level.TRACE);
	}

	public boolean isDebugEnabled() {
		return Logger.isEnabled(Logger.Level.DEBUG);
	}

	public void trace(Object msg) {
		log(Logger.Level.TRACE, msg, null);
	}

	public void trace(Object msg, Throwable t) {
		log(Logger.Level.TRACE, msg, t);
	}

	public void debug(Object msg) {
		log(Logger.Level.DEBUG, msg, null);
	}

	public void debug(Object msg, Throwable t) {
		log(Logger.Level.DEBUG, msg, t);
	}

	public void info(Object msg) {
		log(Logger.Level.INFO, msg, null);
	}

	public void info(Object msg, Throwable t) {
		log(Logger.Level.INFO, msg, t);
	}

	public void warn(Object msg) {
		log(Logger.Level.WARN, msg, null);
	}

	public void warn(Object msg, Throwable t) {
		log(Logger.Level.WARN, msg, t);
	}

	public void error(Object msg) {
		log(Logger.Level.ERROR, msg, null);
	}

	public void error(Object msg, Throwable t) {
		log(Logger.Level.ERROR, msg, t);
	}

	public void fatal(Object msg) {
		log(Logger.Level.FATAL, msg, null);
	}

	public void fatal(Object msg, Throwable t) {
		log(Logger.Level.FATAL, msg, t);
	}

	/** Writes out what is buffered. */
	public void flush() {
		System.out.flush();
		System.err.flush();
	}

	/** Logs at the numeric level of Logger.Level.getLevel(). */
	public void log(int level, Object msg) {
		// A number with no matching level is clamped rather than rejected: a negative number maps
		// to TRACE, and any other unmatched number, for example 9, maps to FATAL.
		log(Logger.Level.fromLevel(level), msg, null);
	}

	private void log(Logger.Level level, Object msg, Throwable t) {
		if (!Logger.isEnabled(level)) return;
		// With the console logger off, ERROR and FATAL go to java.util.logging as SEVERE, WARN as
		// WARNING, INFO as INFO, and TRACE and DEBUG both as FINE; a null message is passed as the
		// text null.
		if (!LogManager.enabled) {
			// the host's logging takes over (java.util.logging)
			java.util.logging.Level jl = level.getLevel() >= Logger.Level.ERROR.getLevel() ? java.util.logging.Level.SEVERE
					: level == Logger.Level.WARN ? java.util.logging.Level.WARNING
					: level == Logger.Level.INFO ? java.util.logging.Level.INFO : java.util.logging.Level.FINE;
			java.util.logging.Logger.getLogger(name).log(jl, String.valueOf(msg), t);
			return;
		}
		// WARN, ERROR and FATAL print to standard error, lower levels to standard output.
		PrintStream out = level.getLevel() >= Logger.Level.WARN.getLevel() ? System.err : System.out;
		// A new SimpleDateFormat is made per call because that class is not thread-safe.
		String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// Locking on the class keeps a message line and its stack trace together when several
		// threads log at once.
		synchronized (ClassLog.class) {
			out.println(ts + " " + level + " " + name + " - " + msg);
			if (t != null) t.printStackTrace(out);
		}
	}
}
