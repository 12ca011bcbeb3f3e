/*
 * Index over dumped UI nodes: it answers whether keys, values and nodes are known, attaches
 * children to a node, and gives each node's locator and the attribute repository.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.AttributeSource;

import java.util.List;

public interface DumpElementIndex {

	boolean isKnownKey(String key);

	boolean isKnownValue(String value);

	boolean containsElement(UiNode node);

	AttributeSource getRepository();

	void setChildren(UiNode node, List<UiNode> children);

	String getLocator(UiNode node);

}
