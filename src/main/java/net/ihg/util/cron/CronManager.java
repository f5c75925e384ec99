package net.ihg.util.cron;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * Runs callbacks on time specifications:
 * <ul>
 * <li>5 cron fields, "minute hour day-of-month month day-of-week" (*, lists, ranges, steps);</li>
 * <li>"@N": every N milliseconds;</li>
 * <li>"start": once, when added or when the manager starts.</li>
 * </ul>
 * Several specifications may be joined with ';'. Specifications added while the manager is
 * stopped start running with start().
 */
public class CronManager {

	private static final ClassLog log = ClassLogFactory.getLog("[CRON]");

	private static final CronManager global = new CronManager();

	private final Set<CronHandler> handlers = new CopyOnWriteArraySet<CronHandler>();
	private ScheduledExecutorService executor;

	public static CronManager getGlobal() {
		return global;
	}

	public synchronized void start() {
		if (executor != null) return;
		final AtomicInteger n = new AtomicInteger();
		executor = Executors.newScheduledThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				// not daemon: a started manager keeps the program alive until stop()
				return new Thread(r, "cron-" + n.incrementAndGet());
			}
		});
		for (CronHandler h : handlers) schedule(h, true);
		log.info("Cron manager started");
	}

	public synchronized void stop() {
		if (executor == null) return;
		executor.shutdownNow();
		executor = null;
		for (CronHandler h : handlers) h.future = null;
		log.info("Cron manager stopped");
	}

	public synchronized boolean isRunning() {
		return executor != null;
	}

	public CronHandler addSpecification(String spec, CronCallback callback) {
		List<Schedule> schedules = new ArrayList<Schedule>();
		for (String s : spec.split(";")) {
			if (!s.trim().isEmpty()) schedules.add(new Schedule(s.trim()));
		}
		if (schedules.isEmpty()) throw new IllegalArgumentException("Empty cron specification");
		CronHandler h = new CronHandler(spec, callback, schedules);
		synchronized (this) {
			handlers.add(h);
			if (executor != null) schedule(h, true);
		}
		return h;
	}

	/** As addSpecification; the specification may join several with ';'. */
	public CronHandler addMultipleSpecification(String spec, CronCallback callback) {
		return addSpecification(spec, callback);
	}

	public synchronized void removeSpecification(CronHandler h) {
		if (h == null) return;
		h.removed = true;
		handlers.remove(h);
		if (h.future != null) h.future.cancel(false);
	}

	/** Schedules the next firing of h (the earliest of its schedules). */
	private synchronized void schedule(final CronHandler h, boolean first) {
		if (executor == null || h.removed) return;
		long now = System.currentTimeMillis();
		long delay = Long.MAX_VALUE;
		for (Schedule s : h.schedules) {
			long next = s.next(now, first);
			if (next >= 0) delay = Math.min(delay, next - now);
		}
		if (delay == Long.MAX_VALUE) return;
		h.future = executor.schedule(new Runnable() {
			public void run() {
				fire(h);
			}
		}, Math.max(0, delay), TimeUnit.MILLISECONDS);
	}

	private void fire(CronHandler h) {
		if (h.removed) return;
		try {
			h.getCallback().callback(h);
		} catch (Throwable t) {
			log.error("Error in cron callback " + h + ": " + t, t);
		}
		schedule(h, false);
	}

	/** One parsed specification. */
	static class Schedule {

		private long period = -1;
		private boolean once;
		private BitSet minutes, hours, days, months, weekDays;
		private boolean anyDay, anyWeekDay;

		Schedule(String spec) {
			if (spec.equalsIgnoreCase("start")) {
				once = true;
			} else if (spec.startsWith("@")) {
				period = Long.parseLong(spec.substring(1).trim());
				if (period <= 0) throw new IllegalArgumentException("Bad period: " + spec);
			} else {
				String[] f = spec.split("\\s+");
				if (f.length != 5) throw new IllegalArgumentException("Bad cron specification: " + spec);
				minutes = field(f[0], 0, 59);
				hours = field(f[1], 0, 23);
				days = field(f[2], 1, 31);
				months = field(f[3], 1, 12);
				weekDays = field(f[4], 0, 7);
				if (weekDays.get(7)) weekDays.set(0);
				anyDay = f[2].equals("*");
				anyWeekDay = f[4].equals("*");
			}
		}

		private static BitSet field(String s, int min, int max) {
			BitSet b = new BitSet();
			for (String part : s.split(",")) {
				int step = 1;
				int slash = part.indexOf('/');
				if (slash >= 0) {
					step = Integer.parseInt(part.substring(slash + 1));
					part = part.substring(0, slash);
				}
				int from, to;
				if (part.equals("*")) {
					from = min;
					to = max;
				} else if (part.indexOf('-') > 0) {
					from = Integer.parseInt(part.substring(0, part.indexOf('-')));
					to = Integer.parseInt(part.substring(part.indexOf('-') + 1));
				} else {
					from = Integer.parseInt(part);
					to = slash >= 0 ? max : from;
				}
				if (from < min || to > max || step <= 0) throw new IllegalArgumentException("Bad cron field: " + s);
				for (int i = from; i <= to; i += step) b.set(i);
			}
			return b;
		}

		/** The time of the next firing after now, or -1 if there is none. */
		long next(long now, boolean first) {
			if (once) return first ? now : -1;
			if (period > 0) return now + period;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(now);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// at most a little over four years of minutes, enough for 29 February
			for (int i = 0; i < 4 * 366 * 24 * 60; i++) {
				c.add(Calendar.MINUTE, 1);
				if (matches(c)) return c.getTimeInMillis();
			}
			return -1;
		}

		private boolean matches(Calendar c) {
			if (!minutes.get(c.get(Calendar.MINUTE)) || !hours.get(c.get(Calendar.HOUR_OF_DAY))
					|| !months.get(c.get(Calendar.MONTH) + 1)) {
				return false;
			}
			boolean day = days.get(c.get(Calendar.DAY_OF_MONTH));
			boolean weekDay = weekDays.get(c.get(Calendar.DAY_OF_WEEK) - 1);
			// as in cron: when both are restricted, either one matches
			if (!anyDay && !anyWeekDay) return day || weekDay;
			return day && weekDay;
		}
	}
}
