package com.welmevio.util.tree;

public class TreeTraverserImpl<T> {
}
