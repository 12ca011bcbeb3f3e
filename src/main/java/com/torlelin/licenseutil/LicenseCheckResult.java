/*
 * Declares three result constants, OK, SHOW_DIALOG and EXIT, with no further state.
 */
package com.torlelin.licenseutil;

public enum LicenseCheckResult {
    OK,
    SHOW_DIALOG,
    EXIT
    ;
    
    
}
