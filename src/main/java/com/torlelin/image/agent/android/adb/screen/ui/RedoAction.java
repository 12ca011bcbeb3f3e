package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.UndoManager;

/**
 * Redoes the last undone text edit of the pane, when there is one.
 */
class RedoAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	final BracketMatchingTextPane pane;
	final UndoManager undoManager;

	RedoAction(BracketMatchingTextPane pane, UndoManager undoManager) {
		super("Redo");
		this.pane = pane;
		this.undoManager = undoManager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (undoManager.canRedo()) {
			undoManager.redo();
		}
	}
}
