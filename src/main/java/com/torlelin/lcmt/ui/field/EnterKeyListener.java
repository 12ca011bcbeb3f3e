/*
 * The action for the field's Enter key. It reads the current text, empties the document through
 * the bypass, and passes that text to the filter's selection handler, so typed or auto-completed
 * text is applied.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

class EnterKeyListener implements ActionListener {

  final CompletionWorker owner;

  EnterKeyListener(final CompletionWorker owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final String value = owner.owner.textField.getText();
    try {
      owner.fb.replace(0, owner.fb.getDocument().getLength(), "", null);
    } catch (final BadLocationException e1) {
      CompletionFilter.log.error("", e1);
    }
    owner.owner.selectionHandler.applySelection(e, value, owner.owner.textField, owner.fb);
  }
}
