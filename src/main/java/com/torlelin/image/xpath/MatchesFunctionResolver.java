package com.torlelin.image.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * Custom function resolver which enables "matches" support in xpath by
 * supporting the: "cmd" prefix for the function name.
 * 
 */
class MatchesFunctionResolver implements XPathFunctionResolver {
    final QName   qualifiedName;
    final XPathService owner;

    MatchesFunctionResolver(final XPathService owner, QName theQualifiedName) {
        this.owner = owner;
        this.qualifiedName = theQualifiedName;
    }

    /**
     * Returns null for any name or arity other than a two-argument cmd:matches, leaving other
     * functions unresolved.
     */
    @Override
    public XPathFunction resolveFunction(QName aFunctionName, int nArity) {
        XPathFunction result = null;
        if (aFunctionName != null && aFunctionName.equals(this.qualifiedName)
                && nArity == 2) {
            // Create the matches function
            result = new MatchesFunction(this);
        }
        return result;
    }
}
