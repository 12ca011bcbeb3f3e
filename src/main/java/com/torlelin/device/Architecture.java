/*
 * Lists the CPU architectures an application may carry and maps their lower-case names back to
 * constants.
 */
package com.torlelin.device;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public enum Architecture {
    X86_64,
    I386,
    ARM64,
    ARMV7,
    ARMV7S,
    UNKNOWN;

    public static final Set SIMULATOR_ARCHS = EnumSet.of(X86_64, I386);

    /**
     * Matching on getValue is exact and case-sensitive, so "arm64" gives ARM64 while "ARM64" or
     * null gives UNKNOWN.
     */
    public static Architecture convert(String value) {
        return Arrays.stream(Architecture.values())
                     .filter(architecture -> architecture.getValue().equals(value))
                     .findFirst().orElse(UNKNOWN);

    }

    public String getValue() {
        return this.toString().toLowerCase();
    }
}
