package com.torlelin.device.instrumentation.ios;

/**
 * Whether an iOS application can be instrumented: YES, or why not.
 */
public enum InstrumentationStatus {
   YES, ALREADY_INSTRUMENTED, NO_ENCRYPTED, NO_UNKNOWN
}
