/*
 * DeviceIdentity compares platform names exactly against ANDROID and IOS.
 */
package com.torlelin.image.agent.appium;

interface PlatformNames {
    String ANDROID = "Android";
    String IOS = "iOS";
    String FIREFOX_OS = "FirefoxOS";
    String WINDOWS = "Windows";
}
