/*
 * Wraps an iterator, converting each item with transform() as next() hands it out; hasNext() and
 * remove() act directly on the source iterator.
 */
package net.ihg.util;

import java.util.Iterator;

/** An iterator whose items pass through transform(). */
public abstract class TransformIterator<T> implements Iterator<T> {

	private final Iterator<?> source;

	public TransformIterator(Iterator<?> source) {
		this.source = source;
	}

	public TransformIterator(Iterable<?> source) {
		this(source.iterator());
	}

	public abstract T transform(Object o);

	public boolean hasNext() {
		return source.hasNext();
	}

	public T next() {
		return transform(source.next());
	}

	public void remove() {
		source.remove();
	}
}
