/*
 * Sends each list selection event to a SingleSelectionWorker, which sets the target field to the
 * first selected value in the background.
 */
package com.torlelin.lcmt.ui.field;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionHandler implements ListSelectionListener {
	final FormField formField;
	final com.torlelin.lcmt.model.FormField target;

	ListSelectionHandler(FormField formField, com.torlelin.lcmt.model.FormField target) {
		this.formField = formField;
		this.target = target;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		new SingleSelectionWorker(this, e).execute();
	}

}
