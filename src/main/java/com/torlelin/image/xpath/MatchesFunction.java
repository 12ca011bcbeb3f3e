/*
 * Implements the two-argument cmd:matches XPath function by taking the text of the first node in
 * the first argument and testing it against the regular expression given as the second argument.
 */
package com.torlelin.image.xpath;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

/**
 * Used to implement: matches(string, string)
 */
class MatchesFunction implements XPathFunction {
	final MatchesFunctionResolver resolver;

	MatchesFunction(MatchesFunctionResolver theResolver) {
		resolver = theResolver;
	}

	@Override
	public Object evaluate(List listArgs) {
		Object firstArg = listArgs.get(0);
		// A first argument that is not a node set, such as a plain string, always yields false.
		if (firstArg instanceof NodeList) {
			NodeList nodeList = (NodeList) firstArg;
			if (nodeList.getLength() == 0) {
				// Not to match if there are no nodes in the nodelist.
				return false;
			}
			String nodeValue = nodeList.item(0).getTextContent();

			// matches() requires the whole text to match, so "abc" matches "a.*" but not "b"; the
			// pattern is compiled again on every call.
			Pattern compiledP = Pattern.compile(listArgs.get(1).toString());
			Matcher matcher = compiledP.matcher(nodeValue);
			return matcher.matches();
		} else {
			return false;
		}
	}
}
