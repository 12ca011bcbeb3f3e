/*
 * Holds the two iOS automation names that are written into and compared against capabilities.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

public interface AutomationNames {
    public static final String XCUITEST_NAME = "XCUITest";
    public static final String UIAUTOMATION_NAME = "UIAutomation";
}
