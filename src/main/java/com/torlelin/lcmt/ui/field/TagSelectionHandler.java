/*
 * The completion handler for TagField. The chosen suggestion or the Enter text becomes a new tag,
 * and the event, field and bypass are ignored.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.DocumentFilter;

class TagSelectionHandler implements AutocompleteAction {

  final TagField owner;

  TagSelectionHandler(final TagField tagField) {
    owner = tagField;
  }

  @Override
  public void applySelection(final ActionEvent e, final Object item, final JTextField textField, final DocumentFilter.FilterBypass fb) {
    owner.addTag((String) item);
  }
}
