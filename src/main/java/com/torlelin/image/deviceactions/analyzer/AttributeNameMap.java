/*
 * Maps each platform key ("android", "ios", "wp", "web", "all") to its ordered attribute-name set;
 * every new map builds fresh sets.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.HashMap;
import java.util.LinkedHashSet;

final class AttributeNameMap extends HashMap<String, LinkedHashSet<String>> {
	AttributeNameMap() {
		put("android", new AndroidAttributeNames(this));
		put("ios", new IosAttributeNames(this));
		put("wp", new WpAttributeNames(this));
		put("web", new WebAttributeNames(this));
		put("all", new AllAttributeNames(this));
	}
}
