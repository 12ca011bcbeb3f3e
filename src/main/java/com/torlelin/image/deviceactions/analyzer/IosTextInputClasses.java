/*
 * Lists iOS class names that count as text input, pickers included, each in a plain and a
 * UIA-prefixed form. TextInputClassMap stores the list under "ios".
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

@SuppressWarnings("serial")
class IosTextInputClasses extends ArrayList<String> {
	final TextInputClassMap textInputClassMap;

	IosTextInputClasses(TextInputClassMap textInputClassMap) {
		this.textInputClassMap = textInputClassMap;
		add("UIPickerView");
		add("UISearchBarTextField");
		add("UIDatePicker");
		add("UITextField");
		add("UITextFieldLabel");
		add("UIAPickerView");
		add("UIASearchBarTextField");
		add("UIADatePicker");
		add("UIATextField");
		add("UIATextFieldLabel");
	}
}
