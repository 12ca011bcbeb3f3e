/*
 * Locator strategies that a Selector carries and that the app contexts translate into queries.
 */
package com.torlelin.image.agent.appium.backend.context;

/**
 * AKA 'locator strategy'
 */
public enum SelectorType {
    NAME, CLASS_NAME, TAG_NAME, ID, ACCESSIBILITY_ID, LINK_TEXT, PARTIAL_LINK_TEXT, XPATH, CSS, ANDROID_UIAUTOMATOR, IOS_UIAUTOMATION
}
