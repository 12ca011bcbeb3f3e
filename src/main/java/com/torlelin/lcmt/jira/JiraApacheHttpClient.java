package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;

/**
 * The HTTP client all REST clients of one JIRA connection share; the authentication handler signs
 * its requests in.
 */
public class JiraApacheHttpClient extends ApacheHttpClient {

	private final JerseyJiraRestClient owner;

	public JiraApacheHttpClient(JerseyJiraRestClient owner, ApacheHttpClientHandler handler,
			AuthenticationHandler authenticationHandler) {
		super(handler);
		this.owner = owner;
		authenticationHandler.configure(this);
	}

	public JerseyJiraRestClient getOwner() {
		return owner;
	}
}
