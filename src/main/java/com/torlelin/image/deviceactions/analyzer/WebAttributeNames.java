/*
 * Builds the insertion-ordered set of web attribute names. automationOnly, read during
 * construction, swaps the id and tag-name attributes for alternative names.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.ProductConfig;

import java.util.LinkedHashSet;

@SuppressWarnings("serial")
class WebAttributeNames extends LinkedHashSet<String> {
	final AttributeNameMap attributeNameMap;

	WebAttributeNames(AttributeNameMap attributeNameMap) {
		this.attributeNameMap = attributeNameMap;
		add(ProductConfig.automationOnly ? "html_id" : "id");
		add("name");
		add("text");
		add("value");
		add(ProductConfig.automationOnly ? "html_tag" : "nodeName");
	}
}
