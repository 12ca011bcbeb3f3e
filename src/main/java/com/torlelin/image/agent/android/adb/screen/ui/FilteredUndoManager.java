/*
 * An undo manager that leaves out attribute-only document edits.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.undo.UndoManager;

/**
 * Filtered Undo Manager
 *
 */
class FilteredUndoManager extends UndoManager{
	final BracketMatchingTextPane textPane;
	FilteredUndoManager(BracketMatchingTextPane textPane){
		this.textPane = textPane;
	}
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		if (e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent) {
			AbstractDocument.DefaultDocumentEvent edit = (AbstractDocument.DefaultDocumentEvent) e.getEdit();
			// CHANGE events are style changes, such as the bold set by BracketHighlighter;
			// inserts, removals and edits of other classes are still recorded.
			if (edit.getType() == DocumentEvent.EventType.CHANGE) {
				return;
			} 
		}
		// Calls addEdit directly instead of the inherited undoableEditHappened.
		super.addEdit(e.getEdit());
	}
}
