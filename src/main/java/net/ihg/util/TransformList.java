package net.ihg.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A read-only view of a list (or collection) whose items pass through transform(). */
public abstract class TransformList<T> extends AbstractList<T> {

	private final List<?> source;

	public TransformList(Collection<?> source) {
		this.source = source instanceof List ? (List<?>) source : new ArrayList<Object>(source);
	}

	public abstract T transform(Object o);

	@Override
	public T get(int index) {
		return transform(source.get(index));
	}

	@Override
	public int size() {
		return source.size();
	}
}
