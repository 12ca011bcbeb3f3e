/*
 * Tells which source set a profile's effective expiry date.
 */
package com.torlelin.device.ios.profile;

public enum ExpiryKind {
    CERTIFICATE,
    PROVISION,
    UNKNOWN
}
