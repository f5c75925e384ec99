package com.welmevio.util.tree;

import java.util.Map;

/**
 * Walks a tree and reports each step to its listeners. Levels count from the root (level 0).
 */
public interface TreeTraverser<T> {

	public enum TraverserType {
		/** Depth first: a node, then each child's branch. */
		BRANCH_TRAVERSER,
		/** Level by level (see TreeLevelIteratorImpl.LevelOrder). */
		LEVEL_TRAVERSER
	}

	public interface TraverserListener<T> {
		void onTraverseEvent(TraverserListenerEvent<T> event);
	}

	public static class TraverserListenerEvent<T> {

		public enum TraverserListenerEventType {
			ENTERING_NODE, LEAVING_NODE, ENTERING_SUB_BRANCH, LEAVING_SUB_BRANCH, ENTERING_LEVEL, LEAVING_LEVEL
		}

		private final TraverserListenerEventType eventType;
		private final TreeNode<T> treeNode;
		private final int newLevel;

		public TraverserListenerEvent(TraverserListenerEventType eventType, TreeNode<T> treeNode, int newLevel) {
			this.eventType = eventType;
			this.treeNode = treeNode;
			this.newLevel = newLevel;
		}

		public TraverserListenerEventType getEventType() {
			return eventType;
		}

		/** The node entered or left (null for level events). */
		public TreeNode<T> getTreeNode() {
			return treeNode;
		}

		/** The level of the node, or of the level entered or left. */
		public int getNewLevel() {
			return newLevel;
		}
	}

	void addTraverserListener(TraverserListener<T> listener);

	/**
	 * Walks the tree. ctx options: ROOT_NODE_FIRST (Boolean, branch traversal: a node is
	 * reported before its children, else after them; default true) and LEVEL_ORDER (LevelOrder,
	 * level traversal; default ASC).
	 */
	void traverse(TraverserType type, Map<String, Object> ctx);
}
