/*
 * Three-valued answer where UN_KNOWN means neither YES nor NO.
 */
package com.torlelin.device;

public enum TriState {
    YES,
    NO,
    UN_KNOWN
}
