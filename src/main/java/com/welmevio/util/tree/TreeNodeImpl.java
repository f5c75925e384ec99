package com.welmevio.util.tree;

public class TreeNodeImpl<T> {
}
