package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.UndoManager;

/**
 * Undoes the last text edit of the pane, when there is one.
 */
class UndoAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	final BracketMatchingTextPane pane;
	final UndoManager undoManager;

	UndoAction(BracketMatchingTextPane pane, UndoManager undoManager) {
		super("Undo");
		this.pane = pane;
		this.undoManager = undoManager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (undoManager.canUndo()) {
			undoManager.undo();
		}
	}
}
