/*
 * Relays a click on one of the dialog's form-operation buttons to a ButtonActionWorker, keeping
 * the owning dialog and that button's operation for the worker to use.
 */
package com.torlelin.lcmt.ui.dialogs;

import com.torlelin.lcmt.model.FormOperation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionHandler implements ActionListener {
	
	final ProcessingDialog processingDialog;
	final FormOperation operation;

	ButtonActionHandler(ProcessingDialog processingDialog, FormOperation operation) {
		this.processingDialog = processingDialog;
		this.operation = operation;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new ButtonActionWorker(this, e).execute();
	}
	
}
