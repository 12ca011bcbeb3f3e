/*
 * Sets a model field to every value selected in a JList, in the background, but only once the
 * selection has stopped adjusting.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

class ListSelectionWorker extends SwingWorker {
	final ListSelectionEvent event;
	final SelectionListener owner;
	final Object[] selected;
	
	ListSelectionWorker(SelectionListener owner, ListSelectionEvent event) {
		this.owner = owner;
		this.event = event;
		// Captured when the worker is built, before doInBackground runs on another thread; null
		// when the source is not a JList.
		this.selected = event.getSource() instanceof JList ? ((JList<?>) event.getSource()).getSelectedValuesList().toArray() : null;
	}

	@Override
	protected Object doInBackground() {
		if (!event.getValueIsAdjusting()) {
			if (this.event.getSource() instanceof JList) {
				JList<?> list = (JList<?>) this.event.getSource();
				
				this.owner.meta.operationPerformed(FieldOperation.SET, FieldValue.ofAll(this.selected), this.event.getSource());
			}
		}
		return null;
	}
	
}
