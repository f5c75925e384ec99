package com.welmevio.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node that knows its parent (null for the root) and its children in insertion order.
 */
public class TreeNodeImpl<T> implements TreeNode<T> {

	private final TreeNode<T> parent;
	private final List<TreeNode<T>> childs = new ArrayList<TreeNode<T>>();
	private T nodeObject;

	public TreeNodeImpl(TreeNode<T> parent) {
		this.parent = parent;
	}

	public T getNodeObject() {
		return nodeObject;
	}

	public void setNodeObject(T nodeObject) {
		this.nodeObject = nodeObject;
	}

	public TreeNode<T> getParent() {
		return parent;
	}

	public List<TreeNode<T>> getChilds() {
		return childs;
	}

	public void addChild(TreeNode<T> child) {
		childs.add(child);
	}

	public String toString() {
		return String.valueOf(nodeObject);
	}
}
