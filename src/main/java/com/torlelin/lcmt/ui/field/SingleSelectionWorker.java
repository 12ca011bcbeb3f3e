package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

import java.util.List;

import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

/**
 *	Sets the field to the first selected value of the list
 */
class SingleSelectionWorker extends SwingWorker {
		final ListSelectionEvent event;
		final ListSelectionHandler owner;
		final List<?> selected;
		
		SingleSelectionWorker(ListSelectionHandler owner, ListSelectionEvent event) {
			this.owner = owner;
			this.event = event;
			this.selected = event.getSource() instanceof JList ? ((JList<?>) event.getSource()).getSelectedValuesList() : null;
		}

		@Override
		protected Object doInBackground() {
			if (!event.getValueIsAdjusting()) {
				if (this.event.getSource() instanceof JList) {
					JList<?> list = (JList<?>) this.event.getSource();
					
					// An empty selection, e.g. after clearing it, sets a single null value.
					this.owner.target.operationPerformed(FieldOperation.SET, FieldValue.of(this.selected.isEmpty() ? null : this.selected.get(0)), this.event.getSource());
				}
			}
			return null;
		}
		
	}
