/*
 * Compares a pattern with a tested string; the equality and regular-expression matchers implement
 * it.
 */
package com.torlelin.image.agent.wp;

interface StringMatcher {
	public boolean matches(String pattern, String testedString);
}
