package com.welmevio.util.tree;

public interface TreeNode<T> {
}
