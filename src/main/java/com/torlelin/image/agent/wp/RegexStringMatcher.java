/*
 * Regex matcher: String.matches needs the entire tested string to fit, so pattern "a" rejects
 * "ab".
 */
package com.torlelin.image.agent.wp;

class RegexStringMatcher implements StringMatcher {

	final WpUiHandler owner;

	RegexStringMatcher(WpUiHandler ownerTree) {
		this.owner = ownerTree;
	}

	@Override
	public boolean matches(String pattern, String testedString) {
		return testedString.matches(pattern);
	}
}
