/*
 * Carries a prepared field map so the controller's view can be updated from the Swing event queue.
 */
package com.torlelin.lcmt.jira;

import java.util.LinkedHashMap;

class FieldsUpdater implements Runnable {
	final LinkedHashMap fields;
	final JiraIssueController owner;

	FieldsUpdater(JiraIssueController owner, LinkedHashMap fields) {
		this.owner = owner;
		this.fields = fields;
	}

	public void run() {
		owner.view.setFields(this.fields);
	}
}
