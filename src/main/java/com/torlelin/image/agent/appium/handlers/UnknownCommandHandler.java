/*
 * Fallback handler that answers each request, with no method check, by an UNKNOWN_COMMAND error
 * carrying the session id taken from the request.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class UnknownCommandHandler extends BaseHandler {

	public UnknownCommandHandler(Map<String, CommandFactory> sessions, Map<String, String> chromeSessionIds,
			DriverCommand command) {
		super(sessions, chromeSessionIds, command);

	}

	@Override
	public void handle(Request request, Response response) {
		super.initResponse(request, response);
		sendError(extractSessionId(request), ErrorCode.UNKNOWN_COMMAND, response, "Unknown command", null);
	}

}
