/*
 * Named, described tracker action that holds a TableActions reference for its handler; firing it
 * calls act, whose body is empty.
 */
package com.torlelin.image.report;

import java.awt.event.ActionEvent;

import imagestudio.actions.ActionTracker;

class DeleteRowsAction extends ActionTracker {
	final TableActions tableActions;

	DeleteRowsAction(TableActions tableActions, String name, String description) {
		super(name, description);
		this.tableActions = tableActions;
	}

	public void act(ActionEvent e) {
	}
	private static final long serialVersionUID = 1L;
}
