/*
 * Two bundle version keys; toString returns the exact key text, such as CFBundleVersion for
 * CFBUNDLE_VERSION.
 */
package com.torlelin.device;

public enum BundleVersionKey {
    CFBUNDLE_VERSION("CFBundleVersion"),
    CFBUNDLE_SHORT_VERSION("CFBundleShortVersionString");

    private final String name;

    private BundleVersionKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
