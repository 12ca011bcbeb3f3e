package com.torlelin.device.ios.profile;

/**
 * How the instrumented IPA files of an application are named: by the application's version
 * number (one file per application version), or by the version key of each uploaded build.
 */
public enum VersionStrategy {
   SINGLE_VERSION_FOR_APP, VERSION_PER_BUILD
}
