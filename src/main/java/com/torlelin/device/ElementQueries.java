/*
 * Decides whether a UI node counts as interactive and supplies constant XPath strings for picking
 * out candidate elements. isInteractive branches on the node's concrete type. Android dump nodes
 * match a fixed class list, and Android node elements match on non-empty content description or
 * text. iOS dump nodes match a class list or non-empty text, and web element nodes match on
 * non-empty text or id. The XPath methods spell out their own conditions and do not read the
 * arrays, so editing a list does not change the matching XPath.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;

public class ElementQueries {

	/**
	 * Compared by exact equality with knownSuperClass, and only for AndroidDumpNode.
	 */
	private static String androidClasses[] = { "android.widget.SeekBar", "android.widget.CheckBox",
			"android.widget.ToggleButton",

			"android.widget.Button", "android.widget.EditText", "android.widget.TextView",
			"android.widget.CheckedTextView",

			"android.widget.Spinner", "android.widget.RadioButton",

			"android.webkit.WebView", "org.chromium.content.browser.JellyBeanContentView",
			"org.apache.cordova.CordovaWebView" };

	/**
	 * Exact-match list for iOS nodes; the iOS XPath writes its own list, which has no UIWebView or
	 * UIWebBrowserView.
	 */
	public static String iosClasses[] = { "UISwitch", "UIButton", "UIAlertButton", "UINevigationButton",
			"UITextField", "UISearchBarTextField", "UIWebView", "UIWebBrowserView", "UISlider", "UIAButton", "UIAElement",
			"UIAKey", "UIAImage" };

	public static String contentDescriptionXPath() {
		// contains() matches substrings, so a knownSuperClass such as 'ToggleButton' also
		// satisfies 'Button'. Any element with a contentDescription attribute is selected whatever
		// its class.
		return "//*[@contentDescription or contains(@knownSuperClass, 'SeekBar') or contains(@knownSuperClass, 'CheckBox') or contains(@knownSuperClass, 'Button') or contains(@knownSuperClass, 'EditText') or contains(@knownSuperClass, 'TextView') or contains(@knownSuperClass, 'CheckedTextView') or contains(@knownSuperClass, 'Spinner') or contains(@knownSuperClass, 'Switch') or contains(@knownSuperClass, 'RadioButton')]";
	}

	public static String iosClassesXPath() {
		return "//*[@knownSuperClass='UISwitch' or @knownSuperClass='UIButton' or @knownSuperClass='UIAlertButton' or @knownSuperClass='UINevigationButton'or @knownSuperClass='UITextField' or @knownSuperClass='UISearchBarTextField' or @knownSuperClass='UISlider' or @knownSuperClass='UIAButton'or @knownSuperClass='UIAElement' or @knownSuperClass='UIAKey' or @knownSuperClass='UIAImage']";
	}

	public static String textOrIdXPath() {
		return "//*[@text or @id]";
	}

	/**
	 * Any other node type, and null, skips every branch and yields false.
	 */
	public static boolean isInteractive(UiNode node) {
		if (node instanceof AndroidDumpNode) {
			String knownSuperClass = node.getPropertyValue("knownSuperClass");
			for (String androidClass : androidClasses) {
				if (androidClass.equals(knownSuperClass)) {
					return true;
				}
			}
		} else if (node instanceof AndroidNodeElement) {
			String contentDescription = node.getPropertyValue("contentDescription");
			if (contentDescription != null && !contentDescription.isEmpty()) {
				return true;
			}

			String txt = node.getPropertyValue("text");
			if (txt != null && !txt.isEmpty()) {
				return true;
			}

			if ("android.widget.Switch".equals(node.getPropertyValue("class")))
				return true;
		} else if (node instanceof IosDumpNode) {
			String knownSuperClass = node.getPropertyValue("knownSuperClass");
			// When there is no knownSuperClass, the raw class name is matched against the list
			// instead.
			if (knownSuperClass == null) {
				knownSuperClass = node.getPropertyValue("class");
			}
			// Checked before both the class list and the text test, so a text-field label is never
			// interactive even when it has text.
			if ("UITextFieldLabel".equals(knownSuperClass)) {
				return false;
			}
			for (String clazz : iosClasses) {
				if (clazz.equals(knownSuperClass)) {
					return true;
				}
			}

			String txt = node.getPropertyValue("text");
			if (txt != null && !txt.isEmpty()) {
				return true;
			}
		} else if (node instanceof WebElementNode) {
			String text = node.getPropertyValue("text");
			if (text != null && !text.isEmpty()) {
				return true;
			}

			String id = node.getPropertyValue("id");
			if (id != null && !id.isEmpty()) {
				return true;
			}

		}
		return false;
	}

}
