/*
 * Yields only the source items accepts() approves: hasNext() reads ahead and caches a match, and
 * next() hands that match out.
 */
package net.ihg.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator over the items of another that accepts() lets through. */
public abstract class FilteredIterator<T> implements Iterator<T> {

	private final Iterator<T> source;
	private T next;
	private boolean ready;

	public FilteredIterator(Iterator<T> source) {
		this.source = source;
	}

	public abstract boolean accepts(T item);

	public boolean hasNext() {
		while (!ready && source.hasNext()) {
			T t = source.next();
			if (accepts(t)) {
				next = t;
				ready = true;
			}
		}
		return ready;
	}

	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		// Clearing ready makes the next hasNext() pull fresh items instead of returning this one
		// again.
		ready = false;
		return next;
	}
}
