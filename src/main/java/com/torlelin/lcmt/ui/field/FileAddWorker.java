package com.torlelin.lcmt.ui.field;

import java.io.File;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;

class FileAddWorker extends SwingWorker {
		final FileActionHandler owner;
		final File file;
		
		FileAddWorker(FileActionHandler owner, File file) {
			this.owner = owner;
			this.file = file;
		}

		@Override
		protected Object doInBackground() {
			// Sent as ADD, so the file joins the field's existing files instead of replacing them.
			this.owner.target.operationPerformed(FieldOperation.ADD, FieldValue.ofFiles(this.file), this.owner.filePanel);
			
			return null;
		}
		
		@Override
		protected void done() {
			super.done();
			
			// A failed ADD takes the file back out of the file panel, keeping the list in line with
			// the model.
			try {
				get();
			} catch (Exception e) {
				owner.filePanel.removeFile(file);
			}
		}
	}
