/*
 * Builds the insertion-ordered set of iOS attribute names. automationOnly, read once during
 * construction, chooses the identifier and class attribute names.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.ProductConfig;

import java.util.LinkedHashSet;

@SuppressWarnings("serial")
class IosAttributeNames extends LinkedHashSet<String> {
	final AttributeNameMap attributeNameMap;

	IosAttributeNames(AttributeNameMap attributeNameMap) {
		this.attributeNameMap = attributeNameMap;
		add("placeholder");
		add("text");
		add("accessibilityLabel");
		add(ProductConfig.automationOnly ? "identifier" : "accesibilityIdentifier");
		add(ProductConfig.automationOnly ? "ios_class" : "class");
	}
}
