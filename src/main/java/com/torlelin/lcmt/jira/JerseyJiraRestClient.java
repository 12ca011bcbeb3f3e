/*
 * Builds a Jira REST client from a server URI and an authentication handler. It derives the API
 * base URI and sets up proxy, authentication and timeouts on one Apache-backed Jersey client. From
 * that it creates per-area REST clients that all share the one client. Every field is final and
 * set only in the constructor, so proxy and timeout changes apply only to a newly constructed
 * instance.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.atlassian.jira.rest.client.ComponentRestClient;
import com.atlassian.jira.rest.client.IssueRestClient;
import com.atlassian.jira.rest.client.JiraRestClient;
import com.atlassian.jira.rest.client.MetadataRestClient;
import com.atlassian.jira.rest.client.ProjectRestClient;
import com.atlassian.jira.rest.client.SearchRestClient;
import com.atlassian.jira.rest.client.SessionRestClient;
import com.atlassian.jira.rest.client.UserRestClient;
import com.atlassian.jira.rest.client.VersionRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyComponentRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyIssueRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyMetadataRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyProjectRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseySearchRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseySessionRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyUserRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyVersionRestClient;
import com.torlelin.imagestudio.ProxySettings;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.log4j.Logger;

public class JerseyJiraRestClient implements JiraRestClient {

	/**
	 * The server URI with "/rest/api/latest" appended. Every per-area client except the session
	 * client is rooted here.
	 */
	private final URI baseUri;
	private final String basePath;

	private final IssueRestClient issueClient;
	private final SessionRestClient sessionClient;
	private final UserRestClient userClient;
	private final ProjectRestClient projectClient;
	private final ComponentRestClient componentClient;
	private final MetadataRestClient metadataClient;
	private final SearchRestClient searchClient;
	private final VersionRestClient versionClient;

	private final ApacheHttpClient client;

	private static final Logger log = Logger.getLogger(JerseyJiraRestClient.class);

	public JerseyJiraRestClient(URI serverUri, AuthenticationHandler authenticationHandler) {
		log.debug("JIRA: Server URI: " + serverUri);
		this.baseUri = UriBuilder.fromUri(serverUri).path("/rest/api/latest").build();
		log.debug("JIRA: Base URI: " + baseUri);
		String path = serverUri.getPath();
		// The server path without a trailing slash, so "/jira/" becomes "/jira" and "/" becomes
		// "".
		this.basePath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;

		DefaultApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();

		// Adds proxy support
		ProxySettings conf = new ProxySettings();
		// Proxy settings are read from preferences on each construction.
		conf.loadFromPreferences();
		if (conf.isEnabled()) {
			log.debug("JIRA: Proxy enabled");
			config.getProperties().put("com.sun.jersey.impl.client.httpclient.proxyURI", conf.getProxyUrl());
			log.debug("JIRA: Proxy server was set to : " + conf.getProxyUrl());
			// Credentials are set only when a non-empty username is configured. They are scoped to
			// the proxy host and port with no realm.
			if (conf.getUsername() != null && !conf.getUsername().isEmpty()) {
				config.getState().setProxyCredentials(null, conf.getHost(), conf.getPort(), conf.getUsername(),
						conf.getPassword());
				log.debug("JIRA: Proxy server credentials was set to : " + conf.getProxyUrl());
			}
		}

		// The authentication handler adjusts the shared config before the connection handler and
		// client are built from it, so its settings cover every request.
		authenticationHandler.configure(config);
		client = new JiraApacheHttpClient(this,
				createHandler(config), authenticationHandler);
		// Read and connect timeouts come from the shared StudioConfiguration instance at
		// construction time.
		client.setReadTimeout(StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.JIRA_READ_TIMEOUT));
		client.setConnectTimeout(
				StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.JIRA_CONNECT_TIMEOUT));
		metadataClient = new JerseyMetadataRestClient(baseUri, client);
		// The session client gets the server URI itself rather than the API base. It and the
		// metadata client must exist before issueClient, whose constructor takes both, because
		// Java rejects reading a final field before it is assigned.
		sessionClient = new JerseySessionRestClient(client, serverUri);
		issueClient = new JerseyIssueRestClient(baseUri, client, sessionClient, metadataClient);
		userClient = new JerseyUserRestClient(baseUri, client);
		projectClient = new JerseyProjectRestClient(baseUri, client);
		componentClient = new JerseyComponentRestClient(baseUri, client);
		searchClient = new JerseySearchRestClient(baseUri, client);
		versionClient = new JerseyVersionRestClient(baseUri, client);
	}

	public ApacheHttpClient getClient() {
		return client;
	}

	public URI getBaseUri() {
		return baseUri;
	}

	public String getBasePath() {
		return basePath;
	}

	public IssueRestClient getIssueClient() {
		return issueClient;
	}

	public SessionRestClient getSessionClient() {
		return sessionClient;
	}

	public UserRestClient getUserClient() {
		return userClient;
	}

	public ProjectRestClient getProjectClient() {
		return projectClient;
	}

	public ComponentRestClient getComponentClient() {
		return componentClient;
	}

	public MetadataRestClient getMetadataClient() {
		return metadataClient;
	}

	public SearchRestClient getSearchClient() {
		return searchClient;
	}

	public VersionRestClient getVersionRestClient() {
		return versionClient;
	}

	/**
	 * The multi-threaded connection manager lets the single HttpClient serve concurrent requests
	 * from all the per-area clients that share it.
	 */
	private static ApacheHttpClientHandler createHandler(DefaultApacheHttpClientConfig clientConfig) {
		HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
		return new ApacheHttpClientHandler(client, clientConfig);
	}
}
