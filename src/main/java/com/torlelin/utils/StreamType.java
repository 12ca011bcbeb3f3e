package com.torlelin.utils;

public enum StreamType {
    /**
     * Bit flags: BOTH (3) includes STDOUT (1) and STDERR (2).
     */
    STDOUT(1), STDERR(2), BOTH(3);
    private final int value;

    private StreamType(int value) {
        this.value = value;
    }

    public boolean includes(StreamType type) {
        return (value & type.value) != 0;
    }
}
