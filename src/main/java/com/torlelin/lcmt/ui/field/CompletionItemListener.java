/*
 * The action for one suggestion in the completion popup. It empties the document through the
 * filter bypass, logging any bad location, then passes the chosen value, the field and the bypass
 * to the filter's selection handler.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

class CompletionItemListener implements ActionListener {

  final String value;

  final CompletionWorker owner;

  CompletionItemListener(final CompletionWorker owner, final String value) {
    this.owner = owner;
    this.value = value;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    try {
      owner.fb.replace(0, owner.fb.getDocument().getLength(), "", null);
    } catch (final BadLocationException e1) {
      CompletionFilter.log.error("", e1);
    }
    owner.owner.selectionHandler.applySelection(e, value, owner.owner.textField, owner.fb);
  }
}
