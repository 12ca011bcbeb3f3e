/*
 * Lists "wp" class names that count as text input, pickers included, for TextInputClassMap to
 * store under "wp".
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

@SuppressWarnings("serial")
class WpTextInputClasses extends ArrayList<String> {
	final TextInputClassMap textInputClassMap;

	WpTextInputClasses(TextInputClassMap textInputClassMap) {
		this.textInputClassMap = textInputClassMap;
		add("TextBox");
		add("PasswordBox");
		add("ListPicker");
		add("DatePicker");
		add("TimePicker");
	}
}
