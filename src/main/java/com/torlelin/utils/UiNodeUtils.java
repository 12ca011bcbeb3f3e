package com.torlelin.utils;

import com.torlelin.device.dump.UiNode;

/**
 * Searches dump trees.
 */
public class UiNodeUtils {

	/**
	 * Returns the first node under root, root included and depth first, that is the same node as
	 * node; null when there is none.
	 */
	public static UiNode findNode(UiNode root, UiNode node) {
		if (root == null || node == null) {
			return null;
		}
		if (root.isSameNode(node)) {
			return root;
		}
		if (root.getChildren() != null) {
			for (UiNode child : root.getChildren()) {
				UiNode found = findNode(child, node);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
