/*
 * Static XPath rewriting built on replaceGroups. convertPath rewrites path steps only.
 * convertWithAttributes rewrites steps for native contexts, renames name and type attributes off
 * Android, and always renames visible to onScreen. convertSelector rewrites @text and then
 * @nodeName. pathRewriter and typeAttrRewriter are static fields reassigned on each call, while
 * the other rewriters are shared fixed instances.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPathTranslator {

	// Replaces the text of group 1 of every match with the result of replaceFunc
	static String replaceGroups(String str, Pattern pattern, Function<String, String> replaceFunc)
	{
		Matcher m = pattern.matcher(str);
		List<String> matches = new ArrayList<>();
		List<Integer> positionsAndGroups = new ArrayList<>();
		// The list holds 0, then the start and end of each group, then the length; its pairs (0,
		// s1), (e1, s2) up to (en, length) mark the untouched pieces. For example "a@textb" with
		// group "@text" at 1..6 gives [0, 1, 6, 7], pieces "a" and "b", and result "a" +
		// f("@text") + "b".
		positionsAndGroups.add(0);
		while (m.find()) {
			matches.add(m.group(1));
			positionsAndGroups.add(m.start(1));
			positionsAndGroups.add(m.end(1));
		}
		positionsAndGroups.add(str.length());
		List<String> components = new ArrayList<>();
		for (int i = 0; i < positionsAndGroups.size() - 1; i += 2) {
			components.add(str.substring(positionsAndGroups.get(i), positionsAndGroups.get(i + 1)));
		}

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < matches.size(); i += 1) {
			result.append(components.get(i));
			result.append(replaceFunc.apply(matches.get(i)));
		}
		// The last piece always follows; with no matches it is the whole input, returned
		// unchanged.
		result.append(components.get(components.size() - 1));
		return result.toString();
	}

	private static Rewriter pathRewriter = null;
	private static final Rewriter nameAttrRewriter = new AttributeRewriter("name", "text");
	private static final Rewriter visibleAttrRewriter = new AttributeRewriter("visible", "onScreen");
	private static Rewriter typeAttrRewriter = null;

	public static String convertPath(boolean isAndroid, String path) {
		// The platform flag becomes useNodeName, so Android paths get nodeName predicates and the
		// others get class predicates.
		pathRewriter = new PathStepRewriter(isAndroid);
		return pathRewriter.transform(path);
	}
	public static String convertWithAttributes(boolean isNative, boolean shouldReplaceName, boolean isAndroid, String path) {
		// The type attribute maps to "class" for native contexts and to "XCElementType" otherwise;
		// it is applied only when not on Android.
		typeAttrRewriter = new AttributeRewriter("type", isNative?"class":"XCElementType");
		if (isNative) {
			path = new PathStepRewriter(isAndroid).transform(path);
		}
		if (!isAndroid) {
			if (shouldReplaceName) {
				path = nameAttrRewriter.transform(path);
			}
			path = typeAttrRewriter.transform(path);
		}
		// Runs on every platform, after any step and name or type rewrites.
		path = visibleAttrRewriter.transform(path);
		return path;
	}

	private static TextRewriter textRewriter = new TextRewriter();
	private static NodeNameRewriter nodeNameRewriter= new NodeNameRewriter();

	public static String convertSelector(String xpath) {
		String textRewritten = textRewriter.transform(xpath);
		// The text rewrite runs first, so both halves of the nodeName union carry text().
		return nodeNameRewriter.transform(textRewritten);
	}


}
