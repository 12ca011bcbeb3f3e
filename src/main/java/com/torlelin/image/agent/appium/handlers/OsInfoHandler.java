/*
 * Answers a GET with the host JVM's os.arch, os.name and os.version system properties, nested as
 * {"os": {...}}; no session is needed.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class OsInfoHandler extends BaseHandler {
	public OsInfoHandler(Map<String, CommandFactory> sessions, Map<String, String> chromeSessionIds,
			DriverCommand command) {
		super(sessions, chromeSessionIds, command);
	}

	@Override
	public void handle(Request request, Response response) {
		super.initResponse(request, response);
		if (!checkMethod(request, response, "get")) {
			return;
		}

		Map<String, String> os = new HashMap<String, String>();
		// These describe the machine running this process, not any device.
		os.put("os.arch", System.getProperty("os.arch"));
		os.put("os.name", System.getProperty("os.name"));
		os.put("os.version", System.getProperty("os.version"));

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("os", os);

		sendJson(new Gson().toJson(data), response);
	}

}
