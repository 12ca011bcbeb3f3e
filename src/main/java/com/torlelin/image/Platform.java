package com.torlelin.image;

/**
 * Instances of this Enum represent operating systems.
 */
public enum Platform {
    /**
     * The enum for the Windows family of operating systems
     */
    WINDOWS,
    /**
     * The enum for Linux based operating systems
     */
    LINUX;
}
