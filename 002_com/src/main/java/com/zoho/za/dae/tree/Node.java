package com.zoho.za.dae.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A node of a tree: its parent and its children, in the order they were added. */
public class Node {

	private Node parent = null;
	private final List<Node> children = new ArrayList<Node>();

	public Node getParent() {
		return parent;
	}

	public void addChild(Node child) {
		child.parent = this;
		children.add(child);
	}

	public Collection<Node> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}
}
