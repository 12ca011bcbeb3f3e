package com.torlelin.lcmt.jira;

import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;

import java.awt.Dimension;

/**
 * The frame of the issue form: its title and its Submit, Clear and Cancel buttons, which the
 * controller handles.
 */
class ViewEventHandler implements FormSpec {
	final JiraIssueController owner;

	ViewEventHandler(JiraIssueController owner) {
		this.owner = owner;
	}

	@Override
	public String getFormTitle() {
		return "Create JIRA Issue";
	}

	@Override
	public FormOperation[] getFormOperations() {
		return new FormOperation[] { new FormOperation(owner, "Submit", "Submit"), new FormOperation(owner, "Clear", "Clear"),
				new FormOperation(owner, "Cancel", "Cancel") };
	}

	@Override
	public Dimension getFormSize() {
		return new Dimension(600, 700);
	}
}
