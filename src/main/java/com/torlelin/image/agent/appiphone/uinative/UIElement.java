package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of an element of the device's UI dump, with its subviews. Attributes are public
 * fields, read by name as element properties.
 */
public class UIElement {
	@SerializedName(value = "clazz", alternate = {"class"})
	public String clazz;
	public String knownSuperClass;
	public String xcElementType;
	public String name;
	public String label;
	public String value;
	public String text;
	public String placeholder;
	public String accessibilityLabel;
	public String accessibilityIdentifier;
	public String tag;
	/** 1 when enabled. */
	public int isEnabled = 1;
	/** "1" when hidden. */
	public String isHidden;
	/** -1 when the element has no checked state, 0 when off. */
	public int checked = -1;
	/** 1 when the element has the input focus. */
	public int isFirstResponder;
	public String alpha;
	public ElementColor experi_textColor;
	public ElementColor experi_backgroundColor;
	/** Set on elements that come from the XCTest automation agent. */
	public boolean isAutomator;
	public AccessibilityFrame accessibilityFrame;
	public UIElement[] subviews;

	public static boolean isHidden(UIElement element) {
		return "1".equals(element.isHidden) || "true".equalsIgnoreCase(element.isHidden);
	}

	/**
	 * Adds the element and its descendants in tree order. With x and y at -1 every element is
	 * added; otherwise only those whose frame contains the point.
	 */
	public static void collectElementIn(int x, int y, UIElement element, List<UIElement> result) {
		if (element == null) {
			return;
		}
		if ((x == -1 && y == -1) || contains(element.accessibilityFrame, x, y)) {
			result.add(element);
		}
		if (element.subviews != null) {
			for (UIElement child : element.subviews) {
				collectElementIn(x, y, child, result);
			}
		}
	}

	/** A color as components from 0 to 1. */
	public static class ElementColor {
		public double red;
		public double green;
		public double blue;
	}

	private static boolean contains(AccessibilityFrame frame, int x, int y) {
		return frame != null && frame.origin != null && frame.size != null
				&& x >= frame.origin.x && x < frame.origin.x + frame.size.width
				&& y >= frame.origin.y && y < frame.origin.y + frame.size.height;
	}
}
