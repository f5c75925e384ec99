package com.welmevio.framework.spec.dependence;

import com.welmevio.util.tree.TreeNode;

import net.ihg.util.GenericVersion;

/**
 * A tree of versioned components: each node needs the components below it.
 */
public interface VersionDependenceManagement {

	/** A component: its class name and version. */
	interface DependenceNode {
		String getClassName();

		GenericVersion getVersion();
	}

	/** The whole tree; its root holds no component. */
	TreeNode<DependenceNode> getDependenceTree();

	/** The subtree of the node with the id (see DependenceManager), or null. */
	TreeNode<DependenceNode> getDependenceTreeForId(String id);
}
