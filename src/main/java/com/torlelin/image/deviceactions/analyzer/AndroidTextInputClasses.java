/*
 * Lists Android widget class names that count as text input, in insertion order, for
 * TextInputClassMap to store under the key "android".
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.ArrayList;

@SuppressWarnings("serial")
class AndroidTextInputClasses extends ArrayList<String> {
	final TextInputClassMap textInputClassMap;

	AndroidTextInputClasses(TextInputClassMap textInputClassMap) {
		// The owning map is passed in while its own constructor is still running, so it may not
		// hold all of its entries yet.
		this.textInputClassMap = textInputClassMap;
		add("android.widget.EditText");
		add("android.widget.ExtractEditText");
		add("android.widget.AutoCompleteTextView");
		add("android.widget.MultiAutoCompleteTextView");
		add("android.widget.TextClock");
		add("android.widget.DigitalClock");
		add("android.widget.Chronometer");
		add("android.widget.Switch");
	}
}
