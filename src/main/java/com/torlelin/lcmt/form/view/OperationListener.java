/*
 * Binds one form operation to its panel and, on each button click, starts a new OperationTask with
 * this listener and the click event.
 */
package com.torlelin.lcmt.form.view;

import com.torlelin.lcmt.model.FormOperation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OperationListener implements ActionListener{
	final FormOperation operation;
	final FormOperationsPanel owner;
	
	OperationListener(FormOperationsPanel owner,FormOperation operation) {
		this.owner = owner;
		this.operation = operation;
	}

	@Override
	public void actionPerformed(ActionEvent action) {
		new OperationTask(this,action).execute();
	}
}
