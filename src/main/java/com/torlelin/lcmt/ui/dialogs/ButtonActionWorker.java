package com.torlelin.lcmt.ui.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

/**
 * Runs a dialog button's operation off the event thread.
 */
class ButtonActionWorker extends SwingWorker<Object, Object> {
	final ButtonActionHandler owner;
	final ActionEvent event;

	ButtonActionWorker(ButtonActionHandler owner, ActionEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	protected Object doInBackground() {
		owner.operation.perform(event.getSource());
		return null;
	}
}
