package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.DocumentFilter;

/**
 * What happens when the user picks a completion offered for a text field.
 */
interface AutocompleteAction {
	void applySelection(ActionEvent action, Object selectedItem, JTextField textField, DocumentFilter.FilterBypass fb);
}
