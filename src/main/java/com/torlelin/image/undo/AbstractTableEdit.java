package com.torlelin.image.undo;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Base of the undoable edits made to the manual report table.
 */
public abstract class AbstractTableEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;
}
