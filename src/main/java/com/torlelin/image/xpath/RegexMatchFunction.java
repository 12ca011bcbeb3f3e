/*
 * Implements a two-argument XPath function: it returns true when the text of the first node in a
 * node-set fully matches the regex given as the second argument.
 */
package com.torlelin.image.xpath;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

class RegexMatchFunction implements XPathFunction {

	final NamedFunctionResolver resolver;

	RegexMatchFunction(NamedFunctionResolver resolver) {

		this.resolver = resolver;

	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public Object evaluate(List args) {
		
		Object firstArg = args.get(0);
		
		if (firstArg instanceof NodeList) {
			NodeList nodeList = (NodeList) firstArg;
			// An empty node-set, or a first argument that is not a node-set, yields false. Only
			// item 0 is tested.
			if (nodeList.getLength() == 0) {
				return false;
			} else {
				String expression = nodeList.item(0).getTextContent();
				// The pattern is compiled on each call, and matches() needs the whole text to
				// match: "ab.*" matches "abc", while "b" does not.
				Pattern p = Pattern.compile(args.get(1).toString());
				Matcher m = p.matcher(expression);
				return m.matches();
			}
		} else {
			return false;
		}
		
	}
}
