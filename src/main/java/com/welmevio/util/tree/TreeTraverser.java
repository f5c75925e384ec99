package com.welmevio.util.tree;

public interface TreeTraverser<T> {
	public interface TraverserListener<T> {}
	public static class TraverserListenerEvent<T> {}
}
