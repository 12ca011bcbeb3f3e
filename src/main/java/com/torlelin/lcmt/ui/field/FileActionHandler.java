/*
 * Passes each file added to or removed from a FileDropPanel to a background worker, which sends
 * ADD or REMOVE for that file to the target model field; the panel and the field are kept here for
 * those workers.
 */
package com.torlelin.lcmt.ui.field;

import java.io.File;

class FileActionHandler implements FileActionListener {
	final FileDropPanel filePanel;
	final com.torlelin.lcmt.model.FormField target;
	final FormField formField;

	FileActionHandler(FormField formField, com.torlelin.lcmt.model.FormField target, FileDropPanel filePanel) {
		this.formField = formField;
		this.target = target;
		this.filePanel = filePanel;
	}

	@Override
	public void fileAdded(Object source, File file) {
		new FileAddWorker(this, file).execute();
	}

	@Override
	public void fileRemoved(Object source, File file) {
		new FileRemoveWorker(this, file).execute();
	}

}
