package com.welmevio.util.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of a tree holding an object.
 */
public interface TreeNode<T> {

	T getNodeObject();

	TreeNode<T> getParent();

	List<TreeNode<T>> getChilds();

	/** The nodes level steps below this one (0: this node). */
	default Collection<TreeNode<T>> getNodesForLevel(int level) {
		List<TreeNode<T>> nodes = new ArrayList<TreeNode<T>>();
		nodes.add(this);
		for (int i = 0; i < level; i++) {
			List<TreeNode<T>> next = new ArrayList<TreeNode<T>>();
			for (TreeNode<T> n : nodes)
				next.addAll(n.getChilds());
			nodes = next;
		}
		return nodes;
	}
}
