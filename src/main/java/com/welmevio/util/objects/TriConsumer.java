package com.welmevio.util.objects;

/**
 * An operation on three arguments.
 */
public interface TriConsumer<A, B, C> {

	void accept(A a, B b, C c);
}
