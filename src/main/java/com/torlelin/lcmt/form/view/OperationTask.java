package com.torlelin.lcmt.form.view;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

/**
 * Runs a panel button's operation off the event thread.
 */
class OperationTask extends SwingWorker<Object, Object> {
	final OperationListener owner;
	final ActionEvent event;

	OperationTask(OperationListener owner, ActionEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	protected Object doInBackground() {
		owner.operation.perform(event.getSource());
		return null;
	}
}
