package com.torlelin.lcmt.qcrest;

import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;

import java.awt.Dimension;

/**
 * The frame of the test run form: its title and its Ok and Cancel buttons.
 */
class QCRunFormConfiguration implements FormSpec {
	final QCRunFormController owner;
	final String runId;

	QCRunFormConfiguration(QCRunFormController owner, String runId) {
		this.owner = owner;
		this.runId = runId;
	}

	@Override
	public String getFormTitle() {
		return "Update Test Run " + runId;
	}

	@Override
	public FormOperation[] getFormOperations() {
		return new FormOperation[] { new FormOperation(owner, "Ok", "Ok"), new FormOperation(owner, "Cancel", "Cancel") };
	}

	@Override
	public Dimension getFormSize() {
		return new Dimension(500, 450);
	}
}
