/*
 * Walks up from the given node to the topmost ancestor, then recurses down the whole tree and
 * pairs every node with a counterpart obtained from that node's getNextSibling(). Both directions
 * of each pairing are recorded in maps keyed by hashCode. Each counterpart gets properties named
 * by the AttributeSource, with values kept or nulled per AttributeSpec. Each counterpart is then
 * appended to its parent's counterpart. getRootCopy returns the counterpart of the node passed in,
 * not of the tree top.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.device.dump.UiNode;

import java.util.HashMap;
import java.util.Map;

public class DumpTreeCopier {
	/**
	 * Keyed by hashCode, so two nodes with equal hash codes share one entry and the later one
	 * overwrites the earlier.
	 */
	private Map<Integer, UiNode> originalToCopy = new HashMap<Integer, UiNode>();
	private Map<Integer, UiNode> copyToOriginal = new HashMap<Integer, UiNode>();
	private UiNode rootCopy;
	private AttributeSource attributeSource;

	public DumpTreeCopier(UiNode orig, AttributeSource attributeSource) {
		this.attributeSource = attributeSource;
		UiNode root = orig;
		// copy the whole tree, starting from its top
		while (root.getParent() != null) {
			root = root.getParent();
		}
		copyTree(root, null);
		// Looked up after the full walk, because orig may sit anywhere inside the tree.
		this.rootCopy = originalToCopy.get(orig.hashCode());
	}

	public UiNode getRootCopy() {
		return rootCopy;
	}

	public Map<Integer, UiNode> getOriginalToCopy() {
		return getMap(true);
	}

	public Map<Integer, UiNode> getMap(boolean originalToCopyMap) {
		return originalToCopyMap ? originalToCopy : copyToOriginal;
	}

	private UiNode copyTree(UiNode orig, UiNode parent) {

		UiNode copy = orig.getNextSibling();
		originalToCopy.put(orig.hashCode(), copy);
		copyToOriginal.put(copy.hashCode(), orig);
		copy.addSibling(parent);
		for (AttributeSpec attrSpec : attributeSource.getAttributes(orig)) {
			String attrName = attrSpec._name;
			final String attrValue = orig.getPropertyValue(attrName);
			// With keepValue false, the property is created with a null value, so only the
			// attribute's presence is carried over.
			copy.setProperty(attrName, new PropertyBuilder().setType(attrName)
					.setValue(attrSpec.keepValue ? attrValue : null).build());
		}

		for (UiNode child : orig.getChildren()) {
			// Children are handled depth-first, and each recursive call returns the counterpart
			// that gets appended here.
			copy.appendChild(copyTree(child, copy));
		}
		return copy;
	}

}
