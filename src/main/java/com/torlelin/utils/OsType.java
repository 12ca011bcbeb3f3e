/*
 * Fixed set of operating-system kinds used to pick a command shell.
 */
package com.torlelin.utils;

public enum OsType {

    MACOSX,
    WINDOWS,
    LINUX,
    UNKNOWN;

}
