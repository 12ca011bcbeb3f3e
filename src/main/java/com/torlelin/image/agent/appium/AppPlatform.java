package com.torlelin.image.agent.appium;

/**
 * Kind of application whose Appium capabilities are edited: an installable application, a
 * browser, or no application at all.
 */
public enum AppPlatform {
	APP,
	BROWSER,
	NO_APP
}
