/*
 * Callbacks for an issue submission, adding created-issue, progress-message and completion events
 * to the client's progress monitor.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.ProgressMonitor;
import com.atlassian.jira.rest.client.domain.Issue;

public abstract interface IssueSubmitListener extends ProgressMonitor {
	public abstract void onIssueCreated(Issue issue);

	public abstract void onProgressMessage(String message);

	public abstract void onSubmitted(boolean success, String errorMessage);
}
