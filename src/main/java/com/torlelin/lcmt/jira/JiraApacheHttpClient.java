package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;

/**
 * The HTTP client all REST clients of one JIRA connection share; the authentication handler signs
 * its requests in.
 */
public class JiraApacheHttpClient extends ApacheHttpClient {

	public JiraApacheHttpClient(JerseyJiraRestClient owner, ApacheHttpClientHandler handler,
			AuthenticationHandler authenticationHandler) {
		super(handler);
		authenticationHandler.configure(this);
	}
}
