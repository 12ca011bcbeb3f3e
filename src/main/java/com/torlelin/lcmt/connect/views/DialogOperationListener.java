package com.torlelin.lcmt.connect.views;

import com.torlelin.lcmt.model.FormOperation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs a form dialog button's operation, with the button as its source.
 */
class DialogOperationListener implements ActionListener {
	final FormOperation operation;

	DialogOperationListener(FormDialog owner, FormOperation operation) {
		this.operation = operation;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		operation.perform(e.getSource());
	}
}
