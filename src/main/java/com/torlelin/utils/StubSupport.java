package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

/**
 * Used as a placeholder for methods that haven't been implemented yet.
 */
public interface StubSupport
{
    /**
     * Always throws. The generic return type lets any method write "return notImplemented(name)".
     */
    default <T> T notImplemented(String methodName) {
        throw new InternalException(null,
            "Method " + this.getClass().getSimpleName() + '.' + methodName + " is not yet implemented",
            InternalException.INTERNAL_ERROR);
    }
}
