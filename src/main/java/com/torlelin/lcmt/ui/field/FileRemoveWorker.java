package com.torlelin.lcmt.ui.field;

import java.io.File;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

/**
 * Unlike FileAddWorker, a failed REMOVE is not undone; the file stays out of the file panel.
 */
class FileRemoveWorker extends SwingWorker {
		final FileActionHandler owner;
		final File file;
		
		FileRemoveWorker(FileActionHandler owner, File file) {
			this.owner = owner;
			this.file = file;
		}

		@Override
		protected Object doInBackground() {
			this.owner.target.operationPerformed(FieldOperation.REMOVE, FieldValue.ofFiles(this.file), this.owner.filePanel);
			return null;
		}
	}
