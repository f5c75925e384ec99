/*
 * A level is enabled when its number is at least the threshold's number.
 */
package net.ihg.util.log;

/** Log levels and the global threshold (system property LOG_LEVEL, default INFO). */
public class Logger {

	public enum Level {
		TRACE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4), FATAL(5);

		private final int level;

		Level(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		static Level fromLevel(int level) {
			for (Level l : values()) {
				if (l.level == level) return l;
			}
			return level < 0 ? TRACE : FATAL;
		}
	}

	static boolean isEnabled(Level level) {
		// The property is read on every check, so changing it at runtime takes effect at once;
		// input like " debug " selects DEBUG, and an unknown name keeps INFO.
		String s = System.getProperty("LOG_LEVEL");
		Level threshold = Level.INFO;
		if (s != null) {
			try {
				threshold = Level.valueOf(s.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				// unknown name: keep INFO
			}
		}
		return level.getLevel() >= threshold.getLevel();
	}
}
