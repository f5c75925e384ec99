package com.welmevio.util.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates the levels of a tree: each element is the list of the nodes of one level, from the
 * root down (ASC) or from the deepest level up (DESC).
 */
public class TreeLevelIteratorImpl<T> implements Iterator<List<TreeNode<T>>> {

	public enum LevelOrder {
		ASC, DESC
	}

	private final Iterator<List<TreeNode<T>>> it;

	public TreeLevelIteratorImpl(TreeNode<T> root, LevelOrder order) {
		List<List<TreeNode<T>>> levels = new ArrayList<List<TreeNode<T>>>();
		List<TreeNode<T>> level = new ArrayList<TreeNode<T>>();
		if (root != null)
			level.add(root);
		while (!level.isEmpty()) {
			levels.add(level);
			List<TreeNode<T>> next = new ArrayList<TreeNode<T>>();
			for (TreeNode<T> n : level)
				next.addAll(n.getChilds());
			level = next;
		}
		if (order == LevelOrder.DESC)
			Collections.reverse(levels);
		it = levels.iterator();
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public List<TreeNode<T>> next() {
		return it.next();
	}
}
