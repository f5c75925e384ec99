package com.welmevio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the iterators added to it, one after the other (null iterators are skipped).
 */
public class CompoundIterator<T> implements Iterator<T> {

	private final List<Iterator<? extends T>> iterators = new ArrayList<Iterator<? extends T>>();
	private int current;

	public void addIterator(Iterator<? extends T> it) {
		if (it != null)
			iterators.add(it);
	}

	public boolean hasNext() {
		while (current < iterators.size()) {
			if (iterators.get(current).hasNext())
				return true;
			current++;
		}
		return false;
	}

	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return iterators.get(current).next();
	}

	public void remove() {
		iterators.get(current).remove();
	}
}
