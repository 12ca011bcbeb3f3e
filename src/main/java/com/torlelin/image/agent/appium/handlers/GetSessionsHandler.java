/*
 * Answers a GET with a JSON array holding one {id, capabilities} object for each registered
 * session whose controller still exists; capabilities is always an empty object.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class GetSessionsHandler extends BaseHandler {
	public GetSessionsHandler(Map<String, CommandFactory> sessions, Map<String, String> chromeSessionIds,
			DriverCommand command) {
		super(sessions, chromeSessionIds, command);
	}

	@Override
	public void handle(Request request, Response response) {
		super.initResponse(request, response);
		if (!checkMethod(request, response, "get")) {
			return;
		}
		ArrayList<Object> activeSessions = new ArrayList<Object>();
		// Each session is looked up by the client id CreateSessionHandler builds, for example
		// clientID:jsonwp:version=1.00:abc for session abc.
		for (String sessionId : sessions.keySet()) {
			String clientId = "clientID:jsonwp:version=1.00:" + sessionId;
			ControllerInterface controller = ControllerManager.getInstance().getController(clientId);

			// if session has no controller then it no longer exist
			if (controller == null) {
				continue;
			}

			Map<String, Object> sessionData = new HashMap<String, Object>();
			sessionData.put("id", sessionId);
			sessionData.put("capabilities", new HashMap<String, Object>());
			activeSessions.add(sessionData);
		}

		// No sessions, or none with a controller, gives an empty array.
		sendJson(new Gson().toJson(activeSessions), response);
	}

}
