/*
 * Turns element names in path steps into predicates on an attribute, either "class" equality or a
 * case-insensitive cmd:matches on "nodeName". transform makes two passes: first over steps
 * followed by "[" or "/", then over the last step at the end of the string.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class PathStepRewriter implements Rewriter
{
	private final boolean useNodeName;
	private final String attributeName;


	PathStepRewriter(boolean useNodeName) {
		this.useNodeName = useNodeName;
		attributeName = this.useNodeName ? "nodeName" : "class";
	}

	// Turns a path step into a predicate on the node attribute; "." and ".." stay unchanged
	private String buildPredicate(String predicateText) {

		if ("..".equals(predicateText) || ".".equals(predicateText))
			return predicateText;
		if (useNodeName) {
			// E.g. "div" becomes "*[cmd:matches(@nodeName,'(?i)div')]".
			return String.format("*[cmd:matches(@%s,'(?i)%s')]", attributeName, predicateText);
		} else {
			// E.g. "Button" becomes "*[@class='Button']".
			return "*[@" + attributeName + "='" + predicateText + "']";
		}
	}

	@Override
	public String transform(String input) {
		Pattern pathSegmentPattern =
				Pattern.compile("\\/+([^\\/*]+?)[\\[\\/]{1}");
		Pattern finalTagPattern =
				Pattern.compile("\\/([^\\/'*\"]*?)$");
		String step1 = XPathTranslator.replaceGroups(input, pathSegmentPattern, (group) -> buildPredicate(group));
		return XPathTranslator.replaceGroups(step1, finalTagPattern, (group) -> buildPredicate(group));
	}
}
