/*
 * Applies a chosen autocomplete item by replacing the document's whole text with it through the
 * filter bypass, so the document filter is not entered again.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class AutocompleteSelectionHandler implements AutocompleteAction {
	final FormField formField;

	AutocompleteSelectionHandler(FormField formField) {
		this.formField = formField;
	}

	
	@Override
	public void applySelection(ActionEvent action, Object selectedItem, JTextField textField, DocumentFilter.FilterBypass fb) {
		try {
			// The selected item must be a String; the cast throws ClassCastException otherwise.
			fb.replace(0, fb.getDocument().getLength(), (String) selectedItem, null);
		} catch (BadLocationException e) {
			FormField.log.warn("Autocomplete selection failed", e);
		}
	}
}
