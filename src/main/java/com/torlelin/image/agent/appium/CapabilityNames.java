/*
 * Holds the standard Appium capability key strings as package-private constants, used by
 * AppiumCapability, DeviceIdentity and DeviceQueryBuilder to name and read entries of capability
 * maps.
 */
package com.torlelin.image.agent.appium;

interface CapabilityNames {
    String AUTOMATION_NAME = "automationName";
    String PLATFORM_NAME = "platformName";
    String PLATFORM_VERSION = "platformVersion";
    String DEVICE_NAME = "deviceName";
    String NEW_COMMAND_TIMEOUT = "newCommandTimeout";
    String APP = "app";
    String BROWSER_NAME = "browserName";
    String UDID = "udid";
    String APPIUM_VERSION = "appiumVersion";
    String LANGUAGE = "language";
    String LOCALE = "locale";
    String ORIENTATION = "orientation";
    String AUTO_WEBVIEW = "autoWebview";
    String NO_RESET = "noReset";
    String FULL_RESET = "fullReset";
}
