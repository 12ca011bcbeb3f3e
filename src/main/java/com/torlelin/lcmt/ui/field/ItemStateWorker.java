package com.torlelin.lcmt.ui.field;

import java.awt.event.ItemEvent;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

class ItemStateWorker extends SwingWorker {
	final ItemStateHandler owner;
	final ItemEvent event;
	
	ItemStateWorker(ItemStateHandler owner, ItemEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	protected Object doInBackground() {
		// Deselection clears the field to null; other state changes are ignored.
		if (this.event.getStateChange() == ItemEvent.DESELECTED) {
			// The cast picks the Object overload of FieldValue.of, passing a single null value.
			this.owner.target.operationPerformed(FieldOperation.SET, FieldValue.of((Object)null), this.owner.component);
		} else if (this.event.getStateChange() == ItemEvent.SELECTED) {
			this.owner.target.operationPerformed(FieldOperation.SET, FieldValue.of(this.event.getItem()), this.owner.component);
		}
		return null;
	}
}
