/*
 * STOMP session handler that keeps the connection parameters so a transport error can reconnect
 * with them. Connects and STOMP-level exceptions are only logged. A transport error calls the
 * owner's reconnect, which acts only while the cloud server manager reports a connection and the
 * session is down. It then reconnects, resubscribes every stored destination and restarts device
 * monitoring.
 */
package com.torlelin.image.agent.cloudserver;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

class CloudSessionHandler extends StompSessionHandlerAdapter {
	final String url;
	final String host;
	final String port;
	final String username;
	final String password;
	final boolean secure;
	final String projectName;
	final boolean cloud;

	final CloudServerConnection owner;

	/**
	 * The url serves only the connect log line, while host and port are kept separately because
	 * reconnect rebuilds the url from them.
	 */
	CloudSessionHandler(CloudServerConnection owner, String url, String host, String port, String username, String password, boolean secure, String projectName, boolean cloud) {
		super();
		this.owner = owner;
		this.url = url;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.secure = secure;
		this.projectName = projectName;
		this.cloud = cloud;
	}

	@Override
	public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
		CloudServerConnection.log.info("Connected to cloud websocket " + url);
	}

	@Override
	public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
		CloudServerConnection.log.error("WebSocket error", exception);
	}

	@Override
	public void handleTransportError(StompSession session, Throwable exception) {
		CloudServerConnection.log.error("WebSocket transport error", exception);
		owner.reconnect(host, port, username, password, secure, projectName, cloud);
    }
}
