/*
 * Walks the tree from a fixed root and reports each step as an event to every registered listener,
 * in the order they were added. traverse picks the walk. LEVEL_TRAVERSER first collects every
 * level from TreeLevelIteratorImpl and then fires level and node events. Any other type recurses
 * through branch, depth first. A null root produces no events at all.
 */
package com.welmevio.util.tree;

import com.welmevio.util.tree.TreeLevelIteratorImpl.LevelOrder;
import com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walks a tree from its root, depth first or level by level, and reports each step.
 */
public class TreeTraverserImpl<T> implements TreeTraverser<T> {

	private final TreeNode<T> root;
	private final List<TraverserListener<T>> listeners = new ArrayList<TraverserListener<T>>();

	public TreeTraverserImpl(TreeNode<T> root) {
		this.root = root;
	}

	public void addTraverserListener(TraverserListener<T> listener) {
		listeners.add(listener);
	}

	/**
	 * A single event object is built per step and handed to each listener in turn.
	 */
	private void fire(TraverserListenerEventType type, TreeNode<T> node, int level) {
		TraverserListenerEvent<T> e = new TraverserListenerEvent<T>(type, node, level);
		for (TraverserListener<T> l : listeners)
			l.onTraverseEvent(e);
	}

	public void traverse(TraverserType type, Map<String, Object> ctx) {
		if (root == null)
			return;
		if (type == TraverserType.LEVEL_TRAVERSER) {
			Object o = ctx == null ? null : ctx.get("LEVEL_ORDER");
			// A missing "LEVEL_ORDER" entry, or one that is not a LevelOrder, falls back to ASC.
			LevelOrder order = o instanceof LevelOrder ? (LevelOrder) o : LevelOrder.ASC;
			TreeLevelIteratorImpl<T> it = new TreeLevelIteratorImpl<T>(root, order);
			List<List<TreeNode<T>>> levels = new ArrayList<List<TreeNode<T>>>();
			while (it.hasNext())
				levels.add(it.next());
			for (int i = 0; i < levels.size(); i++) {
				// The reported level counts from the root whatever the list order: with a non-ASC
				// order and 3 lists, i = 0 is reported as level 2.
				int level = order == LevelOrder.ASC ? i : levels.size() - 1 - i;
				// Level events carry no node, only the level number.
				fire(TraverserListenerEventType.ENTERING_LEVEL, null, level);
				for (TreeNode<T> n : levels.get(i)) {
					// In a level walk each node's entering and leaving events come back to back,
					// with no sub-branch events.
					fire(TraverserListenerEventType.ENTERING_NODE, n, level);
					fire(TraverserListenerEventType.LEAVING_NODE, n, level);
				}
				fire(TraverserListenerEventType.LEAVING_LEVEL, null, level);
			}
		} else {
			Object o = ctx == null ? null : ctx.get("ROOT_NODE_FIRST");
			// ROOT_NODE_FIRST defaults to true; only a Boolean false makes branch report each node
			// after its children.
			branch(root, 0, !(o instanceof Boolean) || (Boolean) o);
		}
	}

	private void branch(TreeNode<T> node, int level, boolean nodeFirst) {
		if (nodeFirst)
			fire(TraverserListenerEventType.ENTERING_NODE, node, level);
		for (TreeNode<T> child : node.getChilds()) {
			// Sub-branch events bracket a child's whole subtree at the child's level. With
			// nodeFirst false, a node's ENTERING_NODE comes after all of its children's events,
			// directly before its own LEAVING_NODE.
			fire(TraverserListenerEventType.ENTERING_SUB_BRANCH, child, level + 1);
			branch(child, level + 1, nodeFirst);
			fire(TraverserListenerEventType.LEAVING_SUB_BRANCH, child, level + 1);
		}
		if (!nodeFirst)
			fire(TraverserListenerEventType.ENTERING_NODE, node, level);
		fire(TraverserListenerEventType.LEAVING_NODE, node, level);
	}
}
