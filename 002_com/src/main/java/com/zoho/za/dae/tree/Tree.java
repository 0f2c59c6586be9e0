package com.zoho.za.dae.tree;

/** Operations on a tree of {@link Node}s. */
public class Tree {

	/** Depth first from root: the first node that the key equals, or null. */
	public static Node search(Node root, Node key) {
		if (root == null || key == null) {
			return null;
		}
		if (key.equals(root)) {
			return root;
		}
		for (Node child : root.getChildren()) {
			Node found = search(child, key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
