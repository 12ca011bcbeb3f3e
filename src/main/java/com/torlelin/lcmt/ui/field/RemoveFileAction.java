/*
 * Action bound to one file; clicking it removes that file's row from its FileDropPanel and
 * notifies the panel's listeners.
 */
package com.torlelin.lcmt.ui.field;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

class RemoveFileAction extends AbstractAction {
	final File file;
	final FileDropPanel owner;

	RemoveFileAction(FileDropPanel owner, File file) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.removeFile(file);
	}
}
