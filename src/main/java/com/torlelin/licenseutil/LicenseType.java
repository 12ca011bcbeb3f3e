/*
 * Declares two license kinds, SEETEST and APPIUM, with no further behaviour.
 */
package com.torlelin.licenseutil;

public enum LicenseType {
 SEETEST,
 APPIUM
}
