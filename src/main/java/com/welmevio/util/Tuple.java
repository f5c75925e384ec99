/*
 * Holds two values, either of which may be null, and compares and hashes them by content through
 * Objects, so a tuple can serve as a map key.
 */
package com.welmevio.util;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public class Tuple<A, B> {

	private final A a;
	private final B b;

	public Tuple(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		// The check ignores type arguments, so any two tuples with equal parts are equal.
		if (!(o instanceof Tuple))
			return false;
		Tuple<?, ?> t = (Tuple<?, ?>) o;
		return Objects.equals(a, t.a) && Objects.equals(b, t.b);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
