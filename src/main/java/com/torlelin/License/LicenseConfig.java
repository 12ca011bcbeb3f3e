/*
 * Holds static constants only: string keys for the license-manager, floating-license and
 * license-type settings, two program-folder keys, two fixed port numbers, an extension string and
 * a directory name.
 */
package com.torlelin.license;

public class LicenseConfig {
    public static final String remoteLicenseManagerKey = "remote.license.manager";
    public static final String useFloatingLicenseKey = "use.floating.license";
    public static final String licenseTypeKey = "license.type";
    public static final String programW6432Key = "PROGRAMW6432";
    public static final String programFilesKey = "PROGRAMFILES";
    public static final int licenseServerPort = 8889;
    public static final int appiumPort = 4723;
    public static final String apkExtension = "apk";
    public static final String originalApksDirectory = "original-apks";

}
