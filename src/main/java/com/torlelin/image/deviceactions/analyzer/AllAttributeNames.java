/*
 * Fills an insertion-ordered set with the attribute names stored under the "all" key of
 * AttributeNameMap, with no configuration switch.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.LinkedHashSet;

@SuppressWarnings("serial")
class AllAttributeNames extends LinkedHashSet<String> {
	final AttributeNameMap attributeNameMap;

	AllAttributeNames(AttributeNameMap attributeNameMap) {
		this.attributeNameMap = attributeNameMap;
		add("id");
		add("accessibilityLabel");
		add("name");
		add("text");
		add("class");
		add("nodeName");
	}
}
