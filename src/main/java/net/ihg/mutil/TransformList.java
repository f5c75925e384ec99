package net.ihg.mutil;

import java.util.Collection;

/** The same view as net.ihg.util.TransformList, under the name some callers import. */
public abstract class TransformList<T> extends net.ihg.util.TransformList<T> {

	public TransformList(Collection<?> source) {
		super(source);
	}
}
