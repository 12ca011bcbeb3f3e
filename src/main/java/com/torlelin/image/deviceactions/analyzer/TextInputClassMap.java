/*
 * Maps "android", "ios" and "wp" to ordered lists of text-input class names; there is no "web"
 * key, so get("web") returns null.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.HashMap;
import java.util.List;

final class TextInputClassMap extends HashMap<String, List<String>> {
	TextInputClassMap() {
		put("android", new AndroidTextInputClasses(this));
		put("ios", new IosTextInputClasses(this));
		put("wp", new WpTextInputClasses(this));
	}
}
