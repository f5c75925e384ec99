package net.ihg.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

/** List helpers. */
public class ListUtil {

	/** Takes every element out of the queue (peek only copies them). */
	public static <T> List<T> fromQueue(Queue<T> queue, boolean peek) {
		List<T> l = new ArrayList<T>();
		if (peek) {
			l.addAll(queue);
		} else {
			T t;
			while ((t = queue.poll()) != null) l.add(t);
		}
		return l;
	}

	public static <T> List<T> copy(Collection<T> c) {
		return c == null ? null : new ArrayList<T>(c);
	}

	/** The element after current, the first one after the last (or when current is absent). */
	public static <T> T getNextWithOverflow(List<T> l, T current) {
		if (l == null || l.isEmpty()) return null;
		int i = l.indexOf(current);
		return l.get((i + 1) % l.size());
	}
}
