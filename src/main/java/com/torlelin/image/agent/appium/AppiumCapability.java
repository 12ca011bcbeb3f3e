/*
 * Lists each capability the tool can set, pairing the key string sent under that name with flags
 * for Android and iOS support, the Java type its value should have, and a default. Keys come from
 * the CapabilityNames and ExtraCapabilityNames constants or from inline literals. AppCapabilities
 * uses these constants as map keys, so each application's values are stored per constant rather
 * than per key string.
 */
package com.torlelin.image.agent.appium;

import java.util.concurrent.TimeUnit;

/**
 * Represents all of the Appium capabilities currently implemented from this tool.
 */
public enum AppiumCapability {
	//region Android and iOS
	AUTO_WEBVIEW(CapabilityNames.AUTO_WEBVIEW, true, true, Boolean.class, false),
	/**
	 * A null default means the capability has no preset value; several String and Boolean entries
	 * below use it.
	 */
	APP(CapabilityNames.APP, true, true, String.class, null),
	NO_RESET(CapabilityNames.NO_RESET, true, true, Boolean.class, false),
	FULL_RESET(CapabilityNames.FULL_RESET, true, true, Boolean.class, false),
	INSTRUMENT_APP(ExtraCapabilityNames.INSTRUMENT_APP, true, true, Boolean.class, false),
	USERNAME(ExtraCapabilityNames.USERNAME, true, true, String.class, null),
	PASSWORD(ExtraCapabilityNames.PASSWORD, true, true, String.class, null),
	PLATFORM_NAME(CapabilityNames.PLATFORM_NAME, true, true, String.class, null),
	PROJECT_NAME(ExtraCapabilityNames.PROJECT_NAME, true, true, String.class, ""),
	/**
	 * The unit is in the constant's name only, not in the key string: TimeUnit.MINUTES.toMillis(2)
	 * gives 120000 milliseconds.
	 */
	WAIT_FOR_DEVICE_TIMEOUT_MILLIS(ExtraCapabilityNames.WAIT_FOR_DEVICE_TIMEOUT, true, true, Long.class, TimeUnit.MINUTES.toMillis(2)),
	/**
	 * TimeUnit.HOURS.toMinutes(4) gives 240 minutes.
	 */
	RESERVATION_DURATION_MINUTES(ExtraCapabilityNames.RESERVATION_DURATION, true, true, Long.class, TimeUnit.HOURS.toMinutes(4)),
	PROJECT_BASE_DIRECTORY(ExtraCapabilityNames.PROJECT_BASE_DIRECTORY, true, true, String.class, null),
	NEW_COMMAND_TIMEOUT_SECONDS(CapabilityNames.NEW_COMMAND_TIMEOUT, true, true, String.class, null),
	REPORT_FORMAT(ExtraCapabilityNames.REPORT_FORMAT, true, true, String.class, "html"),
	REPORT_DIRECTORY(ExtraCapabilityNames.REPORT_DIRECTORY, true, true, String.class, "reports"),
	TEST_NAME(ExtraCapabilityNames.TEST_NAME, true, true, String.class, "Untitled"),
	DONT_GO_HOME_ON_QUIT(ExtraCapabilityNames.DONT_GO_HOME_ON_QUIT, true, true, Boolean.class, false),
	ORIENTATION(CapabilityNames.ORIENTATION, true, true, String.class, null),
	NV_PROFILE(ExtraCapabilityNames.NV_PROFILE, true, true, String.class, null),
	DONT_STOP_APP_ON_RESET(ExtraCapabilityNames.DONT_STOP_APP_ON_RESET, true, true, Boolean.class, false),
	BROWSER_NAME(CapabilityNames.BROWSER_NAME, true, true, String.class, null),
	AUTOMATION_NAME(CapabilityNames.AUTOMATION_NAME, true, true, String.class, null),
	//endregion
	
	//region Android
	APP_PACKAGE("appPackage", true, false, String.class, null),
	/**
	 * Entries in this region are Android only: isAndroid is true and isIOS is false.
	 */
	APP_ACTIVITY("appActivity", true, false, String.class, null),
	//endregion
	
	//region iOS
	BUNDLE_ID("bundleId", false, true, String.class, null),
	/**
	 * Entries in this region are iOS only, the reverse of the Android flags above.
	 */
	AUTO_ACCEPT_ALERTS("autoAcceptAlerts", false, true, Boolean.class, false),
	AUTO_DISMISS_ALERTS("autoDismissAlerts", false, true, Boolean.class, false),
	//endregion
	
	//region Signing
	USE_KEYSTORE("useKeystore", true, false, Boolean.class, false),
	/**
	 * The signing entries are Android only; the default path begins with "~", which nothing in
	 * this enum expands.
	 */
	KEYSTORE_PATH("keystorePath", true, false, String.class, "~/.android/debug.keystore"),
	KEYSTORE_PASSWORD("keystorePassword", true, false, String.class, null),
	KEY_ALIAS("keyAlias", true, false, String.class, null),
	KEY_PASSWORD("keyPassword", true, false, String.class, null),
	//endregion
	//region Application capabilities of the scenario builder (launch / install commands)
	URL("url", true, true, String.class, null),
	/**
	 * Unlike the other Boolean entries, these three default to null rather than false.
	 */
	INSTALL("install", true, true, Boolean.class, null),
	INSTRUMENT("instrument", true, true, Boolean.class, null),
	LAUNCH("launch", true, true, Boolean.class, null),
	//endregion
	;

	/**
	 * The literal key string used for this capability in a capabilities map.
	 */
	public final String capName;
	/**
	 * Both flags are true for the capabilities shared by Android and iOS.
	 */
	public final boolean isAndroid;
	public final boolean isIOS;
	/**
	 * Expected Java type of the value; every entry uses Boolean, String or Long.
	 */
	public final Class<?> clazz;
	/**
	 * The long returned by TimeUnit is autoboxed to Long here, so those defaults are Long
	 * instances matching clazz.
	 */
	public final Object defaultVal;
	
	/**
	 * Stores the arguments as given; nothing checks that defaultVal is an instance of clazz.
	 */
	AppiumCapability(String capName, boolean isAndroid, boolean isIOS, Class<?> clazz, Object defaultVal){
		this.capName = capName;
		this.isAndroid = isAndroid;
		this.isIOS = isIOS;
		this.clazz = clazz;
		this.defaultVal = defaultVal;
	}
}
