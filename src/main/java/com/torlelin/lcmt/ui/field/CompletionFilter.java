/*
 * A document filter that installs itself on a text field and starts a background task after each
 * edit. A replace starts a completion lookup, and a remove reports the remaining text as removed.
 * Each edit is applied inside the shared lock, and the workers read the text under that same lock,
 * so they never see half an edit. Calls to insertString apply nothing, so text reaches the
 * document through replace.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldService;
import com.google.common.base.Predicate;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

public class CompletionFilter extends DocumentFilter {
  final static Logger log = Logger.getLogger(CompletionFilter.class);

  final JTextField textField;

  final FieldService service;

  final AutocompleteAction selectionHandler;

  final Predicate filter;

  /**
   * Guards the field text between the event thread and the worker threads. CompletionWorker and
   * ClearTextWorker take the same lock before they read it.
   */
  final Object lock = new Object();

  public CompletionFilter(final JTextField textField, final FieldService service, final Predicate filter, final AutocompleteAction selectionHandler) {
    this.textField = textField;
    final AbstractDocument doc = (AbstractDocument) textField.getDocument();
    // Registering here replaces any filter already on the document. The cast requires the field's
    // document to be an AbstractDocument.
    doc.setDocumentFilter(this);
    this.service = service;
    this.filter = filter;
    this.selectionHandler = selectionHandler;
  }

  @Override
  public void replace(final FilterBypass fb, final int offset, final int length, final String text, final AttributeSet attrs) throws BadLocationException {
    synchronized (lock) {
      fb.replace(offset, length, text, attrs);
    }
    // The worker starts after the edit and outside the lock, so it sees the new text. Offset plus
    // the text's length marks where a completion tail is appended.
    new CompletionWorker(this, offset, text, fb).execute();
  }

  @Override
  public void insertString(final FilterBypass fb, final int offset, final String string, final AttributeSet attr) {}

  @Override
  public void remove(final FilterBypass fb, final int offset, final int length) throws BadLocationException {
    synchronized (lock) {
      fb.remove(offset, length);
    }
    new ClearTextWorker(this).execute();
  }
}
