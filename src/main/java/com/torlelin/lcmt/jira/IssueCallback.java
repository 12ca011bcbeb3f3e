/*
 * Receives the results of an issue submission for a JiraIssueController. On creation it shows the
 * new key and summary and closes the view, and progress text goes to the reporter. A failed
 * submission reports the error, takes the generated report and device log out of the session,
 * deletes them and reloads the form. A successful one has the host create a fresh issue helper.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MessageDialog;

class IssueCallback implements IssueSubmitListener {
	final JiraIssueController owner;
	IssueCallback(JiraIssueController owner){
		this.owner = owner;
	}
	@Override
	public void onIssueCreated(Issue issue) {
		MessageDialog.showMessage("Issue created. " + issue.getKey() + ": "
				+ issue.getSummary());
		owner.view.terminate();
	}
	@Override
	public void onProgressMessage(String message) {
		ReporterFacade.getInstance().reportMessage(message);
	}
	@Override
	public void onSubmitted(boolean success, String message) {
		if(!success) {
			ReporterFacade.reportError(message, "Failed to create issue");
			if(owner.reportFile != null){
				owner.issueSession.removeFieldValue(IssueFieldId.ATTACHMENT_FIELD.id, owner.reportFile);
				owner.reportFile.delete();
				owner.reportFile = null;
			}
			if(owner.deviceLog != null){
				owner.issueSession.removeFieldValue(IssueFieldId.ATTACHMENT_FIELD.id, owner.deviceLog);
				owner.deviceLog.delete();
				owner.deviceLog = null;
			}
			// Rebuilding the form from the session shows the values that remain, so the user can
			// submit again.
			owner.setIssueType(owner.issueType);
		}else {
			owner.host.createIssueHelper();
		}
	}
}
