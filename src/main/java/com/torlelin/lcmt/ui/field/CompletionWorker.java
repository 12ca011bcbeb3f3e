/*
 * A completion lookup started by CompletionFilter after each replace. Under the shared lock it
 * captures the text and the part before the caret, asks the service to COMPLETE that prefix, and
 * hands the result to the event thread. There, if the text has not changed, it appends the rest of
 * the first accepted suggestion as a selected tail. It also shows a popup of suggestions, each
 * wired to a CompletionItemListener. An empty filtered list hides the previous popup instead. Once
 * per field it adds an EnterKeyListener.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.model.Suggestion;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import lombok.SneakyThrows;

class CompletionWorker extends SwingWorker {

  final int offset;

  final String text;

  final DocumentFilter.FilterBypass fb;

  final CompletionFilter owner;

  CompletionWorker(final CompletionFilter owner, final int offset, final String text, final DocumentFilter.FilterBypass fb) {
    super();
    this.owner = owner;
    this.offset = offset;
    this.text = text;
    this.fb = fb;
  }

  @Override
  @SneakyThrows
  protected Object doInBackground() {
    final String typedcontent;
    final String prefix;
    synchronized (owner.lock) {
      // The full text is kept so the event thread can later tell whether the user typed again.
      typedcontent = owner.textField.getText();
      // only the text before the caret is completed
      prefix = typedcontent.substring(0, owner.textField.getCaretPosition());
    }
    final FieldOperationResult res = owner.service.operationPerformed(FieldOperation.COMPLETE, FieldValue.ofString(prefix), owner.textField);
    // The field, the popup and the Enter handler are touched on the event thread; the result is
    // handed over to it here.
    SwingUtilities.invokeLater(() -> {
      try {
        if (res.response instanceof List) {
          // The view rectangle of the position just after the edit, for example offset 3 with text
          // "a" gives position 4. The popup opens just below it.
          final Rectangle p = owner.textField.modelToView(offset + text.length());
          synchronized (owner.lock) {
            // A result is dropped when the text changed after the lookup began. The worker started
            // by the newer edit handles the newer text.
            if (owner.textField.getText().equals(typedcontent)) {
              final List<Suggestion> all = (List<Suggestion>) res.response;
              // Only the suggestions accepted by the filter are kept in the list l.
              final List<Suggestion> l = Lists.newArrayList(Iterables.filter(all, owner.filter));
              if (l.isEmpty()) {
                // The previous popup is stored as the "popup" client property, so a later result
                // can hide it.
                final Object obj = owner.textField.getClientProperty("popup");
                if (obj instanceof JPopupMenu) {
                  final JPopupMenu pop = (JPopupMenu) obj;
                  pop.setVisible(false);
                }
                owner.textField.requestFocusInWindow();
                return;
              } else {
                final String firstItem = l.get(0).value.toString();
                // Takes the first suggestion's value to start with the prefix. For example, prefix
                // "ab" and suggestion "abcd" append "cd".
                final String addedValue = firstItem.substring(prefix.length());
                // Inserting through the bypass skips this filter, so the appended tail does not
                // start another worker. Selecting the tail lets further typing replace it.
                fb.insertString(offset + text.length(), addedValue, null);
                owner.textField.setSelectionStart(offset + text.length());
                owner.textField.setSelectionEnd(offset + text.length() + addedValue.length());
                final JPopupMenu menu = new JPopupMenu();
                owner.textField.putClientProperty("popup", menu);
                menu.addPopupMenuListener(new PopupListener(this, menu));
                for (final Suggestion item : l) {
                  final String value = (String) item.value;
                  final String item_desc = item.displayName;
                  // An entry whose display name equals the field text, which now includes the
                  // appended tail, is left out of the popup.
                  if (item_desc.equals(owner.textField.getText())) continue;
                  final JMenuItem mItem = new JMenuItem("<html>" + item_desc + "</html>");
                  mItem.addActionListener(new CompletionItemListener(this, value));
                  menu.add(mItem);
                }
                menu.show(owner.textField, p.x, p.y + p.height);
              }
            }
          }
        }
        // The Enter handler is added only while the field has no action listeners, so repeated
        // lookups do not stack handlers.
        if (owner.textField.getActionListeners().length == 0) {
          owner.textField.addActionListener(new EnterKeyListener(this));
        }
      } catch (final BadLocationException e) {
        CompletionFilter.log.error("", e);
      }
    });
    return null;
  }
}
