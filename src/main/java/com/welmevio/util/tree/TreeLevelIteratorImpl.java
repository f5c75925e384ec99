package com.welmevio.util.tree;

public class TreeLevelIteratorImpl<T> {
}
