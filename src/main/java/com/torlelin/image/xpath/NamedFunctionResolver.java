/*
 * Resolves only the configured qualified function name called with exactly two arguments,
 * returning a regex-match function for it. Any other name or arity gets null, which leaves that
 * function unresolved.
 */
package com.torlelin.image.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

class NamedFunctionResolver implements XPathFunctionResolver {

	final QName functionName;
	final ElementFinder owner;

	NamedFunctionResolver(ElementFinder owner, QName functionName) {
		this.owner = owner;
		this.functionName = functionName;
	}

	@Override
	public XPathFunction resolveFunction(QName functionName, int arity) {

		if (functionName != null && functionName.equals(this.functionName) && arity == 2) {

			return new RegexMatchFunction(this);

		}

		return null;
	}

}
