package com.torlelin.logging;

import com.torlelin.utils.CachedPattern;

import java.util.regex.PatternSyntaxException;

/**
 * A name or a regular expression used as a set key: two keys are equal when their texts are equal
 * or one matches the other as a regex, so a configured pattern finds every name it matches.
 * All keys share one hash code, since equality is by match.
 */
class PatternKey {

    private final String pattern;

    PatternKey(String pattern) {
        this.pattern = pattern;
    }

    private static boolean matches(String regex, String text) {
        try {
            return CachedPattern.of(regex).matcher(text).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternKey)) {
            return false;
        }
        String other = ((PatternKey) o).pattern;
        return pattern.equals(other) || matches(pattern, other) || matches(other, pattern);
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return pattern;
    }
}
