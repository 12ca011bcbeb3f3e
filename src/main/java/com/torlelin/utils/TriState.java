/*
 * Three-valued flag whose third value, DONT_KNOW, maps to null in intoBoolean and to a
 * caller-supplied default in is.
 */
package com.torlelin.utils;

public enum TriState {
    FALSE,
    TRUE,
    DONT_KNOW;

    public Boolean intoBoolean() {
        switch (this) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        case DONT_KNOW:
            return null;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Example: DONT_KNOW.is(false) gives false, while TRUE.is(false) still gives true.
     */
    public boolean is(boolean value) {
        switch (this) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        case DONT_KNOW:
            return value;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
        return this.name();
    }
}
