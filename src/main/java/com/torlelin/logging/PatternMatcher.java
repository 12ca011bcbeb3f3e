package com.torlelin.logging;

/**
 * The pattern key of the STLogger rules; it matches like PatternKey.
 */
class PatternMatcher extends PatternKey {

    PatternMatcher(String regex) {
        super(regex);
    }
}
