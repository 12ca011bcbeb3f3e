/*
 * Lists three context kinds: web, native non-instrumented and native instrumented.
 */
package com.torlelin.image.agent.appium.backend.commands;

public enum ContextType {
    WEB,
    NATIVE_NON_INSTRUMENTED,
    NATIVE_INSTRUMENTED
}
