package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AppiumServer;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.ContextType;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;

/**
 * Handles one WebDriver command of a session: runs it through the session's command factory and
 * answers in the JSON wire protocol ({sessionId, status, value}). A session that drives the Chrome
 * browser through a chromedriver has its commands forwarded to that chromedriver instead.
 */
public class BaseHandler extends Restlet {

	private static Logger _log = Logger.getLogger(BaseHandler.class.getName());

	/** Command factory of each open session, by session id. */
	protected final Map<String, CommandFactory> sessions;
	/** Chromedriver session id of each device (by serial number) whose browser session is forwarded. */
	protected final Map<String, String> chromeSessionIds;
	/** The command this handler runs; null for handlers that are not bound to one. */
	protected final DriverCommand command;

	public BaseHandler(Map<String, CommandFactory> sessions, Map<String, String> chromeSessionIds, DriverCommand command) {
		this.sessions = sessions;
		this.chromeSessionIds = chromeSessionIds;
		this.command = command;
	}

	public DriverCommand getCommand() {
		return command;
	}

	@Override
	public void handle(Request request, Response response) {
		initResponse(request, response);
		if (!checkMethod(request, response)) {
			return;
		}
		String sessionId = extractSessionId(request);
		CommandFactory commandFactory = sessionId == null ? null : sessions.get(sessionId);
		if (commandFactory == null) {
			sendError(sessionId, ErrorCode.NO_SUCH_SESSION, response,
					STAppiumException.formatNoSuchSession(Optional.ofNullable(sessionId)), null);
			return;
		}
		if (commandFactory.getContextType() == ContextType.WEB && commandFactory.getSessionId() != null) {
			forwardToChromeDriver(sessionId, commandFactory, request, response);
			return;
		}
		CommandResult res = commandFactory.createCommand(command, readParams(request)).execute();
		sendResult(sessionId, res, response);
	}

	/**
	 * The command's parameters: the variables of the URL template (such as the element id) and the
	 * members of the JSON body. Null values are left out.
	 */
	@SuppressWarnings("unchecked")
	protected ImmutableMap<String, Object> readParams(Request request) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : request.getAttributes().entrySet()) {
			if (e.getValue() instanceof String && !"sessionId".equals(e.getKey())) {
				params.put(e.getKey(), e.getValue());
			}
		}
		String body = request.getEntityAsText();
		if (body != null && !body.trim().isEmpty()) {
			Map<String, Object> json = new Gson().fromJson(body, Map.class);
			if (json != null) {
				for (Map.Entry<String, Object> e : json.entrySet()) {
					if (e.getValue() != null) {
						params.put(e.getKey(), e.getValue());
					}
				}
			}
		}
		return ImmutableMap.copyOf(params);
	}

	private void forwardToChromeDriver(String sessionId, CommandFactory commandFactory, Request request, Response response) {
		String chromeSessionId = commandFactory.getSessionId();
		String chromeDriverUrlStr = AppiumServer.getChromeDriver(commandFactory.getServerUrl()).getUrl().toString();
		String path = request.getResourceRef().getPath();
		int sessionPos = path.indexOf("/session/");
		String uri = chromeDriverUrlStr + path.substring(sessionPos).replace(sessionId, chromeSessionId);
		try {
			HttpResponse httpResponse = forwardRequest(uri, chromeDriverUrlStr, request.getEntityAsText(), request.getMethod().getName());
			String body = httpResponse.getEntity() == null ? "" : IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
			sendJson(body.replace(chromeSessionId, sessionId), response);
			response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));
		} catch (IOException e) {
			_log.error("Could not forward the request to chrome driver: " + uri, e);
			sendError(sessionId, ErrorCode.UNHANDLED_ERROR, response, "Could not forward the request to chrome driver", e);
		}
	}

	/**
	 * Sends the request to the chromedriver and returns its answer.
	 */
	protected HttpResponse forwardRequest(String uri, String chromeDriverUrl, String content, String method) throws IOException {
		HttpRequestBase httpRequest;
		switch (method.toUpperCase()) {
		case "GET":
			httpRequest = new HttpGet(uri);
			break;
		case "DELETE":
			httpRequest = new HttpDelete(uri);
			break;
		default:
			HttpPost post = new HttpPost(uri);
			post.setEntity(new StringEntity(content == null ? "{}" : content, ContentType.APPLICATION_JSON));
			httpRequest = post;
		}
		_log.debug("Forwarding " + method + " " + uri + " to chrome driver " + chromeDriverUrl);
		return HttpClients.createDefault().execute(httpRequest);
	}

	/**
	 * Ends a chromedriver session; a failure is only logged.
	 */
	protected void quitChromeSession(String chromeSessionId, String chromeDriverUrl) {
		try {
			forwardRequest(chromeDriverUrl + "/session/" + chromeSessionId, chromeDriverUrl, null, "DELETE");
		} catch (IOException e) {
			_log.warn("Could not quit chrome driver session " + chromeSessionId, e);
		}
	}

	/**
	 * Releases the device of the session's controller and drops the controller.
	 */
	protected static void closeController(ControllerInterface controller, String clientId) {
		try {
			controller.releaseClient();
		} catch (Exception e) {
			_log.warn("Failed to release client " + clientId, e);
		}
		ControllerManager.getInstance().removeController(controller);
	}

	protected void initResponse(Request request, Response response) {
		response.setStatus(Status.SUCCESS_OK);
	}

	/**
	 * Checks the HTTP method of the request against the command's; a mismatch is answered with 405.
	 */
	protected boolean checkMethod(Request request, Response response) {
		if (command == null || command.urlInfo == null) {
			return true;
		}
		return checkMethod(request, response, command.urlInfo.methodName());
	}

	protected boolean checkMethod(Request request, Response response, String method) {
		if (request.getMethod().getName().equalsIgnoreCase(method)) {
			return true;
		}
		response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return false;
	}

	/**
	 * The newCommandTimeout capability (seconds) as milliseconds, or null when it is missing or not
	 * a number.
	 */
	protected Integer parseTimeout(Object newCommandTimeout) {
		if (newCommandTimeout == null) {
			return null;
		}
		try {
			return (int) (Double.parseDouble(newCommandTimeout.toString()) * 1000);
		} catch (NumberFormatException e) {
			_log.warn("Bad newCommandTimeout: " + newCommandTimeout);
			return null;
		}
	}

	protected String extractSessionId(Request request) {
		Object sessionId = request.getAttributes().get("sessionId");
		return sessionId == null ? null : sessionId.toString();
	}

	protected void sendResult(String sessionId, CommandResult res, Response response) {
		send(sessionId, res.err, res.value, response);
	}

	protected void sendSuccess(String sessionId, Object value, Response response) {
		send(sessionId, ErrorCode.SUCCESS, value, response);
	}

	protected void sendError(String sessionId, ErrorCode err, Response response, String message, Exception e) {
		Map<String, Object> value = new LinkedHashMap<String, Object>();
		value.put("message", message == null ? (e == null ? "" : String.valueOf(e.getMessage())) : message);
		value.put("error", err.w3cCode);
		send(sessionId, err, value, response);
	}

	private void send(String sessionId, ErrorCode err, Object value, Response response) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("sessionId", sessionId);
		answer.put("status", err.jsonCode);
		answer.put("value", value);
		sendJson(new Gson().toJson(answer), response);
		response.setStatus(Status.valueOf(err.w3cHttpStatus));
	}

	protected void sendJson(String json, Response response) {
		StringRepresentation representation = new StringRepresentation(json, MediaType.APPLICATION_JSON);
		representation.setCharacterSet(CharacterSet.UTF_8);
		response.setEntity(representation);
	}

	/**
	 * The value of a static field as text (used to read constant tables such as key codes).
	 */
	public static String getFieldValueAsString(Field field) {
		try {
			return String.valueOf(field.get(null));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read " + field, e);
		}
	}
}
