package com.torlelin.lcmt.connect.views;

import com.torlelin.lcmt.model.FormOperation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs a form panel button's operation, with the button as its source.
 */
class PanelOperationListener implements ActionListener {
	final FormOperation operation;

	PanelOperationListener(FormPanel owner, FormOperation operation) {
		this.operation = operation;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		operation.perform(e.getSource());
	}
}
