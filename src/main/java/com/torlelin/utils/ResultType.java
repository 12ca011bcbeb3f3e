package com.torlelin.utils;

public enum ResultType {
    /**
     * Every type except ACCEPTED stops the session in handleResult.
     */
    END_OF_OUTPUT, // The process output has ended
    ACCEPTED, // The result predicate accepted the output
    EXCEPTION, // Something went wrong
    TIMEOUT
}
