/*
 * Opens a file chooser when the browse button is clicked. The chooser starts in the panel's
 * default folder, and the chosen file goes through FileDropPanel.addFile, which shows dialogs on
 * rejection.
 */
package com.torlelin.lcmt.ui.field;

import imagestudio.HtmlEditorFactory;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class BrowseAction extends AbstractAction {
	private final String fieldID;
	final FileDropPanel owner;

	public BrowseAction(FileDropPanel owner, String fieldID) {
		this.owner = owner;
		this.fieldID = fieldID;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Checks the folder again at click time; a null path leaves the starting folder to the
		// chooser factory.
		String path = owner.defaultDir != null && owner.defaultDir.isDirectory() ? owner.defaultDir.getAbsolutePath()
				: null;

		final JFileChooser fc = HtmlEditorFactory.createFileChooser(fieldID, path, false);

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setApproveButtonText("Add");

		if (fc.showOpenDialog(FormField.findWindow(owner)) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			owner.addFile(file, true);
		}
	}
}
