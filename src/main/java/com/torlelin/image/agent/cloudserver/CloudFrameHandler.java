/*
 * Passes each STOMP frame's payload, declared as a String, to one MessageCallback;
 * CloudServerConnection creates one such handler for each subscription.
 */
package com.torlelin.image.agent.cloudserver;

import java.lang.reflect.Type;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;

class CloudFrameHandler implements StompFrameHandler {
	final MessageCallback handler;
	final CloudServerConnection owner;

	CloudFrameHandler(CloudServerConnection owner, MessageCallback handler) {
		this.owner = owner;
		this.handler = handler;
	}

	@Override
	public Type getPayloadType(StompHeaders headers) {
		return String.class;
	}

	@Override
	public void handleFrame(StompHeaders headers, Object payload) {
		handler.execute(payload);
	}
}
