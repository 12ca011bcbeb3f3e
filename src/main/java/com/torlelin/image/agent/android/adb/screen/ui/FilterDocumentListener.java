/*
 * Keeps the filter field's prompt in step with its text. The prompt is hidden whenever the field
 * holds text and shown again when it becomes empty.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FilterDocumentListener implements DocumentListener {
	
	final FilterTextField textField;

	FilterDocumentListener(FilterTextField textField) {
		this.textField = textField;
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		// Runs after deletions, so removing the last character turns the prompt back on.
		if (textField.getText() != null && textField.getText().length() > 0) {
			textField.setPromptRequired(false);
		} else {
			textField.setPromptRequired(true);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		if (textField.getText() != null && textField.getText().length() > 0) {
			textField.setPromptRequired(false);
		} else {
			textField.setPromptRequired(true);
		}
	}

	/**
	 * Attribute-only changes leave the text as it is, so the prompt state is not touched.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
	
}
