/*
 * Exact, case-sensitive matcher; the owner is stored but never consulted, and a null pattern
 * throws.
 */
package com.torlelin.image.agent.wp;

class EqualsStringMatcher implements StringMatcher {
	
	final WpUiHandler owner;
	
	EqualsStringMatcher(WpUiHandler ownerTree) {
		this.owner = ownerTree;
	}
	
	@Override
	public boolean matches(String pattern, String testedString) {
		return pattern.equals(testedString);
	}
	
}
