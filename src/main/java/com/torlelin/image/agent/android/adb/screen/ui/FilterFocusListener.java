/*
 * Hides the filter prompt while the field has focus. On focus loss the prompt comes back if the
 * field is still empty.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FilterFocusListener implements FocusListener {
	
	final FilterTextField textField;

	FilterFocusListener(FilterTextField textField) {
		this.textField = textField;
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (textField.isPromptRequired()) {
			textField.setPromptRequired(false);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		assert (!textField.isPromptRequired());
		// Uses the field's hasText, so null and "" both count as empty.
		if (!textField.hasText(textField.getText()))
			textField.setPromptRequired(true);
	}
	
}
