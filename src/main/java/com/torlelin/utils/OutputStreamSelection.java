/*
 * Bit flags for choosing process streams; includesStream is true when two flags share a bit, so
 * BOTH (3) includes STDOUT (1) and STDERR (2).
 */
package com.torlelin.utils;

public enum OutputStreamSelection {
    STDOUT(1),
    STDERR(2),
    BOTH(3),
    ;

    private final int flags;

    OutputStreamSelection(int flags) {
        this.flags = flags;
    }

    public boolean includesStream(OutputStreamSelection os) {
        return (this.flags & os.flags) != 0;
    }
}
