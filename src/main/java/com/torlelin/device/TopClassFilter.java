package com.torlelin.device;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class names that IosDumpNode's top marking treats apart: classes that never become top, and
 * overlay classes that stay top over the node they cover.
 */
public class TopClassFilter {

	private static final TopClassFilter instance = new TopClassFilter();

	private final Set<String> ignoredForTop = new HashSet<>(Arrays.asList(
			"UIAStatusBar", "UIStatusBar", "XCUIElementTypeStatusBar"));

	private final Set<String> overlayClasses = new HashSet<>(Arrays.asList(
			"UIAAlert", "UIAlertView", "UIAActionSheet", "UIActionSheet", "UIAPopover", "UIPopoverView",
			"UIAKeyboard", "UIKeyboard", "XCUIElementTypeAlert", "XCUIElementTypeSheet",
			"XCUIElementTypePopover", "XCUIElementTypeKeyboard"));

	public static TopClassFilter getInstance() {
		return instance;
	}

	public boolean isIgnoredForTop(String className) {
		return className != null && ignoredForTop.contains(className);
	}

	public boolean isOverlayClass(String className) {
		return className != null && overlayClasses.contains(className);
	}
}
