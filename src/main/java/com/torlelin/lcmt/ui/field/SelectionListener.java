/*
 * A list selection listener for multi-selection fields. On each selection change it starts a
 * ListSelectionWorker with itself and the event, keeping the row and metadata for that worker.
 */
package com.torlelin.lcmt.ui.field;


import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListener implements ListSelectionListener {
  final com.torlelin.lcmt.model.FormField meta;

  final FormField owner;

  SelectionListener(final FormField owner, final com.torlelin.lcmt.model.FormField meta) {
    this.owner = owner;
    this.meta = meta;
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    new ListSelectionWorker(this, e).execute();
  }
}
