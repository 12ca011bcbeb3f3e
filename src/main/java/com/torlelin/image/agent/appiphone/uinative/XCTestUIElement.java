/*
 * Gson model of an element tree reported by XCTest, converted recursively into UIElement form.
 * getAsUIElement copies the fields and picks the name, label, text and value from fallback chains
 * over label, accessibilityLabel, text, value and placeholder. It derives the class through
 * UiaElementType. toString prints an indented tree of the element and its subviews.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

public class XCTestUIElement {
	/**
	 * Maps the JSON key class, which is a Java keyword, onto clazz.
	 */
	@SerializedName("class")
	public String clazz = null;
	public String[] classes;
	
	public String text = null;
	public String label = null;
	public String accessibilityLabel = null;
	public boolean checked = false;
	public String placeholder = null;
	public String value = null;
	
	public boolean isEnabled = true;
	public boolean visible = true;
	
	public String knownSuperClass = null;
	public String description = null;
	
	public String xcElementType = null;
	
	public AccessibilityFrame accessibilityFrame;
	public AccessibilityFrame visibleFrame;
	public XCTestUIElement[] subviews;

	public UIElement getAsUIElement() {
		UIElement uiElement = new UIElement();
		uiElement.accessibilityFrame = accessibilityFrame;
		uiElement.isAutomator = true;
		
		// Always reported as enabled, whatever isEnabled holds.
		uiElement.isEnabled = 1;
		
		uiElement.accessibilityLabel = accessibilityLabel;
		uiElement.xcElementType = xcElementType;
		uiElement.name = decideOnName();
		uiElement.label = decideOnLabel();
		uiElement.value = value;
		
		uiElement.placeholder = this.placeholder;
		// visible true becomes "0" and false becomes "1".
		uiElement.isHidden = this.visible ? "0" : "1";
		
		uiElement.knownSuperClass = this.knownSuperClass;
		
		uiElement.clazz = UiaElementType.findClass(
				description, 
				knownSuperClass, 
				clazz)
			.name();
		
		// Text is chosen before the placeholder override below. An element with both a placeholder
		// and a value therefore gets the placeholder, unless findClass or xcElementType already
		// names a TextField.
		uiElement.text = decideText(
				uiElement.clazz, 
				uiElement.xcElementType, 
				uiElement.value, 
				uiElement.label, 
				uiElement.placeholder, 
				this.text);
		
		if (this.placeholder != null){
			// Any element with a placeholder is reported as UIATextField, whatever findClass
			// returned.
			uiElement.clazz = UiaElementType.UIATextField.name();
		}
		
		if (this.value == null) {
			// Example: with value null, text null and label OK, decideText gives OK for the text,
			// so the value also becomes OK.
			uiElement.value = decideOnValue(uiElement.text, uiElement.label, uiElement.accessibilityLabel);
		}
		
		if (this.subviews != null) {
			UIElement[] subviews = new UIElement[this.subviews.length];
			for (int i = 0; i < this.subviews.length; i++) {
				// Children convert recursively in the same order; a null subviews array leaves
				// uiElement.subviews unassigned.
				subviews[i] = this.subviews[i].getAsUIElement();
			}
			uiElement.subviews = subviews;
		}
		return uiElement;
	}
	
	private static String decideText(String clazz, String xcElementType, String value, String label, String placeholder, String text) {
		boolean isTextField = (
				(xcElementType != null && xcElementType.contains("TextField")) ||
				(clazz != null && clazz.contains("TextField"))
			);
		
		// Example: a TextField with value abc and label Name gives abc; the same element of
		// another type gives its placeholder, or else Name.
		if (isTextField && value != null) {
			return value;
		}
		
		if (placeholder != null) {
			return placeholder;
		}
		
		if (label != null) {
			return label;
		}
		
		return text;
	}

	private String decideOnName() {
		// The name falls back from label to accessibilityLabel to text, and is null if all three
		// are null.
		if (this.label != null) 
			return this.label;
		
		if (this.accessibilityLabel != null) 
			return this.accessibilityLabel;
		
		if (this.text != null) 
			return this.text;
		
		return null;
	}

	private String decideOnLabel() {
		// Unlike the name, the label falls back to value rather than to text.
		if (this.label != null) 
			return this.label;
		
		if (this.accessibilityLabel != null) 
			return this.accessibilityLabel;
		
		if (this.value != null) 
			return this.value;
		
		return null;
	}
	
	private static String decideOnValue(String text, String label,
			String accessibilityLabel) {
		if (text != null) {
			return text;
		}
		if (label != null) {
			return label;
		}
		if (accessibilityLabel != null) {
			return accessibilityLabel;
		}
		return null;
	}

	@Override
	public String toString() {
		return toString(0);
	}
	public String toString(int tabs) {
		String tab = "";
		for (int i = 0; i < tabs; i++) {
			// Each level indents by tabs spaces, and children are printed four deeper, each under
			// its own subviews: header.
			tab += " ";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(tab).append("clazz: ").append(clazz).append("\n");
		buffer.append(tab).append("accessibilityLabel: ").append(accessibilityLabel).append("\n");
		buffer.append(tab).append("accessibilityIdentifier: ").append("\n"); // FIXME, unsupported for now
		buffer.append(tab).append("tag: ").append("\n"); // FIXME, unsupported for now
		buffer.append(tab).append("title: ").append("\n"); // FIXME, unsupported for now
		buffer.append(tab).append("text: ").append(text).append("\n");
		if(this.accessibilityFrame != null) {
			buffer.append(tab);
			if(this.accessibilityFrame.origin != null ) {
				buffer.append(this.accessibilityFrame.origin.toString()).append("  ");
			}
			if(this.accessibilityFrame.size != null ) {
				buffer.append(this.accessibilityFrame.size.toString());
			}
			buffer.append("\n");
		}
		if(subviews != null) {
			for (XCTestUIElement subviewsElement : subviews) {
				buffer.append(tab).append("subviews:").append("\n");
				buffer.append(subviewsElement.toString(tabs+4)).append("\n");
			}
		}
		
		return buffer.toString();
	}
	
	
}
