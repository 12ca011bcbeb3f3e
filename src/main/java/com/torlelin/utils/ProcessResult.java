package com.torlelin.utils;

/**
 * Outcome of a session wait; the type of result depends on getType.
 */
public abstract class ProcessResult {
    public final Object result;

    protected ProcessResult(Object result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return getType().toString() + ": " + String.valueOf(result);
    }

    public abstract ResultType getType();
}
