package com.welmevio.util.tree;

import java.util.List;

/**
 * A node of a tree holding an object.
 */
public interface TreeNode<T> {

	T getNodeObject();

	TreeNode<T> getParent();

	List<TreeNode<T>> getChilds();
}
