/*
 * A background task that runs after a deletion in a CompletionFilter's document. It reads the
 * field text under the filter's lock, then reports that text to the filter's service as a REMOVE
 * operation.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

import javax.swing.SwingWorker;

class ClearTextWorker extends SwingWorker {

  final CompletionFilter owner;

  ClearTextWorker(final CompletionFilter owner) {
    super();
    this.owner = owner;
  }

  @Override
  protected Object doInBackground() {
    final String currentValue;
    synchronized (owner.lock) {
      currentValue = owner.textField.getText();
    }
    owner.service.operationPerformed(FieldOperation.REMOVE, FieldValue.ofString(currentValue), owner.textField);
    return null;
  }
}
