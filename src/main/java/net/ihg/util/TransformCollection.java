/*
 * Lazy read-only view of another collection: each item is converted by transform() only when
 * iteration reaches it, and size is read from the source each time.
 */
package net.ihg.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/** A read-only view of a collection whose items pass through transform(). */
public abstract class TransformCollection<T> extends AbstractCollection<T> {

	private final Collection<?> source;

	public TransformCollection(Collection<?> source) {
		this.source = source;
	}

	public abstract T transform(Object o);

	@Override
	public Iterator<T> iterator() {
		final Iterator<?> it = source.iterator();
		// Without remove(), removing through this iterator throws UnsupportedOperationException.
		return new Iterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return transform(it.next());
			}
		};
	}

	@Override
	public int size() {
		return source.size();
	}
}
