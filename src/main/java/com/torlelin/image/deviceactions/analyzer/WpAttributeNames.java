/*
 * Builds the three "wp" attribute names in order. automationOnly, read during construction,
 * replaces the name and class attributes.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.ProductConfig;

import java.util.LinkedHashSet;

@SuppressWarnings("serial")
class WpAttributeNames extends LinkedHashSet<String> {
	final AttributeNameMap attributeNameMap;

	WpAttributeNames(AttributeNameMap attributeNameMap) {
		this.attributeNameMap = attributeNameMap;
		add(ProductConfig.automationOnly ? "identifier" : "name");
		add("text");
		add(ProductConfig.automationOnly ? "wp_class" : "class");
	}
}
