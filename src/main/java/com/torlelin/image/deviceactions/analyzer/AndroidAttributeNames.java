/*
 * Builds the insertion-ordered set of Android attribute names, swapping four of them for
 * alternative names when ProductConfig.automationOnly is set.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.ProductConfig;

import java.util.LinkedHashSet;

@SuppressWarnings("serial")
class AndroidAttributeNames extends LinkedHashSet<String> {
	final AttributeNameMap attributeNameMap;

	AndroidAttributeNames(AttributeNameMap attributeNameMap) {
		this.attributeNameMap = attributeNameMap;
		// The flag is read only while this constructor runs, so a set built before the flag
		// changes keeps its old names.
		add(ProductConfig.automationOnly ? "placeholder" : "hint");
		add("text");
		add(ProductConfig.automationOnly ? "identifier" : "id");
		add(ProductConfig.automationOnly ? "accessibilitylabel" : "contentDescription");
		add(ProductConfig.automationOnly ? "android_class" : "class");
	}
}
