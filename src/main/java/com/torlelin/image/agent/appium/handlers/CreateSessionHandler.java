/*
 * Handles a new-session request: it reads the desired capabilities, locks a device through a
 * controller, registers a command factory under the session id and runs the create command,
 * answering with success or SESSION_NOT_CREATED. For Chrome browser sessions it also starts a
 * chromedriver session on the device and returns that reply with the chromedriver session id
 * replaced by this one. The sessions and chromeSessionIds maps are shared with the other handlers,
 * and each failure branch after the controller is acquired closes it again.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.Device;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.AppiumServer;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.DeviceIdentity;
import com.torlelin.image.agent.appium.backend.commands.DefaultCommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.ContextType;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class CreateSessionHandler extends BaseHandler {

	/**
	 * Capability through which a caller can supply the session id.
	 */
	private static final String SESSION_ID_PARAM = "experitestCloudSessionId";

	private static Logger _log = Logger.getLogger(CreateSessionHandler.class.getName());

	public CreateSessionHandler(Map<String, CommandFactory> sessions, Map<String, String> chromeSessionIds,
			DriverCommand command) {
		super(sessions, chromeSessionIds, command);
	}

	@Override
	public void handle(Request request, Response response) {
		super.initResponse(request, response);

		if (!checkMethod(request, response)) {
			return;
		}

		final String entityAsText = request.getEntityAsText();
		Map<String, Object> desiredCapabilities = parseDesiredCapabilities(entityAsText);

		Integer newCommandTimeoutSeconds = parseTimeout(
				desiredCapabilities.get(AppiumCapability.NEW_COMMAND_TIMEOUT_SECONDS.capName));

		String devRef = new DeviceIdentity(desiredCapabilities).getDeviceQuery();
		String CloudSessionId = null;
		String sessionId;

		// A supplied id is taken out of the map so it is not logged, stored or passed to the
		// create command; otherwise a random UUID is used.
		if (desiredCapabilities.containsKey(SESSION_ID_PARAM)) {
			sessionId = (String) desiredCapabilities.remove(SESSION_ID_PARAM);
		} else
			sessionId = generateSessionId();

		// DeleteSessionHandler and GetSessionsHandler rebuild this same string from the session id
		// to find the controller.
		String clientId = "clientID:jsonwp:version=1.00:" + sessionId;
		ControllerInterface ci = ControllerManager.getInstance().acquireController(CloudSessionId, clientId,
				newCommandTimeoutSeconds);
		ci.setAppiumStMode();
		boolean cloudMode = ProductConfig.macGridMode;

		// the password capability is kept out of the log
		Map<String, Object> loggedCapabilities = new HashMap<>(desiredCapabilities);
		loggedCapabilities.remove(AppiumCapability.PASSWORD.capName);
		_log.debug("Appium request to init session with desiredCapabilities " + loggedCapabilities);

		// In grid mode a pre-reserved device is locked; otherwise the device matching the
		// capability query.
		Callable<Map<String, Object>> lockDevice = () -> cloudMode ? (Map<String, Object>) ci.lockPreReservedDevice(299000)
				: (Map<String, Object>) ci.lockDevice(devRef);

		// Lock device take long time,
		Future<Map<String, Object>> future = TaskExecutor.getInstance().submit("lock-device", lockDevice);

		Map<String, Object> result = null;

		// Set to true while waiting for the lock and reset in finally whether the wait succeeds or
		// fails.
		ControllerManager.getInstance().setStatus(clientId, true);
		try {
			// Waits at most 300 seconds; on timeout the task is cancelled and the controller
			// closed.
			result = future.get(300, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			_log.error("Call to lock device failed with error message " + e.getMessage());
			future.cancel(true);
			// release device even on timeout
			closeController(ci, clientId);
			sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, "Call to lock device failed", e);
			return;
		} finally {
			ControllerManager.getInstance().setStatus(clientId, false);
		}
		// Copied before desired is added, so the nested map does not contain itself.
		HashMap<Object, Object> deletePassword = new HashMap<>(desiredCapabilities);
		deletePassword.remove(AppiumCapability.PASSWORD.capName);
		// The desired capabilities are kept without the password.
		desiredCapabilities.put("desired", deletePassword);
		// We keep the server capabilities
		ci.setCapabilities(desiredCapabilities);

		// A null result or one without a status key counts as a successful lock; only an explicit
		// false fails.
		boolean lockStatus = true;

		if (result != null && result.containsKey("status"))
			lockStatus = (boolean) result.get("status");

		if (!lockStatus) {
			String logLine = (String) result.get("logLine");
			String error = (String) result.get("errorMessage");
			// The hint about an unfinished earlier session is added only when other sessions are
			// registered.
			String hint = sessions.size() > 0
					? ". Device may not be available if previous session did not end properly using the quit command"
							+ " in such case please wait " + TimeUnit.MILLISECONDS.toSeconds(newCommandTimeoutSeconds)
							+ " [seconds] before trying to use the device again"
					: "";
			String msg = error + " " + logLine + " " + hint;
			_log.error(msg);
			// release device
			closeController(ci, clientId);
			sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, msg, null);
			return;
		}

		CommandFactory commandFactory;
		try {
			commandFactory = DefaultCommandFactory.create(ci);
			// Registered before forwarding and the create command so removeSession can undo it on
			// any failure below.
			sessions.put(sessionId, commandFactory);

			CommandResult res;
			// reportUrl, when obtained, is put into the capabilities before they reach the create
			// command.
			createReportUrl(desiredCapabilities, ci);
			forwardInitSession(commandFactory, desiredCapabilities, result, sessionId, request, response);
			ImmutableMap<String, Object> params = ImmutableSortedMap.of("desiredCapabilities", desiredCapabilities);
			res = commandFactory.createCommand(command, params).execute();

			if (res.isSuccess()) {
				_log.debug("Successfully created appium factory with sessionId " + sessionId);
				ControllerManager.getInstance().setStatus(clientId, false);
				sendSuccess(sessionId, res.value, response);
			} else {
				// Removing the session also drops its chromedriver mapping when forwarding set
				// one.
				DeleteSessionHandler.removeSession(sessionId, sessions, chromeSessionIds);
				// release device
				closeController(ci, clientId);
				sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, res.getMessage(), null);
			}
		} catch (Exception e) {
			final String msg = "Failed to create appium factory with sessionId " + sessionId + ". " + e.getMessage();
			_log.error(msg, e);
			DeleteSessionHandler.removeSession(sessionId, sessions, chromeSessionIds);
			// release device
			closeController(ci, clientId);
			sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, msg, e);
			return;
		}

	}

	/**
	 * Returns false and does nothing unless the capabilities ask for Chrome and the lock result
	 * carries a serial under sn. Otherwise it points the factory at that device, ends any earlier
	 * chromedriver session for it, posts a new session request and puts the chromedriver reply on
	 * the response, recording its session id and the WEB context on the factory.
	 */
	private boolean forwardInitSession(CommandFactory commandFactory, Map<String, Object> desiredCapabilities,
			Map<String, ?> result, String sessionId, Request request, Response response) {
		boolean isChromeBrowser = CapabilityReader.isChromeBrowser(desiredCapabilities);
		if (!isChromeBrowser) {
			return false;
		}

		String serialNumber = (String) result.get("sn");
		if (serialNumber == null) {
			return false;
		}

		Device device = DeviceManager.getInstance().findDeviceBySerial(serialNumber);
		// The serial is replaced by the one from the device's own info before it keys the server
		// URL, the chromedriver lookup and chromeSessionIds.
		serialNumber = device.getDeviceInfo().getSerialNumber();

		commandFactory.setServerUrl(serialNumber);

		String chromeDriverUrlStr = AppiumServer.getChromeDriver(serialNumber).getUrl().toString();

		releaseChromeDriver(serialNumber, desiredCapabilities, chromeDriverUrlStr);

		Map<String, Object> desiredCapa = buildChromeCapabilities(serialNumber);

		String content = new Gson().toJson(desiredCapa).toString();

		String uri = chromeDriverUrlStr + "/session";
		Representation representation = null;
		HttpResponse httpResponse = null;
		try {
			// An IOException here becomes an IllegalStateException, which handle catches, removing
			// the session and reporting SESSION_NOT_CREATED.
			httpResponse = forwardRequest(uri, chromeDriverUrlStr, content, "POST");
		} catch (IOException e) {
			if (httpResponse != null && httpResponse.getStatusLine() != null) {
				response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));
			} else {
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
			}
			_log.error("Could not forward init-session request to chrome driver", e);
			throw new IllegalStateException("Could not forward init-session request to chrome driver", e);
		}

		try {
			String body = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
			try {
				Map<String, String> mapped = new Gson().fromJson(body, Map.class);
				String chromeDriverSessionId = mapped.get("sessionId");
				commandFactory.setSessionId(chromeDriverSessionId);
				commandFactory.setContextType(ContextType.WEB);
				// Keyed by device serial so the next session on the same device can quit this one
				// in releaseChromeDriver.
				chromeSessionIds.put(serialNumber, chromeDriverSessionId);
				if (chromeDriverSessionId != null) {
					// Every occurrence of the chromedriver id in the body is replaced by this
					// handler's session id, so the client sees only the id it was given.
					body = body.replaceAll(chromeDriverSessionId, sessionId);
				}
				representation = new StringRepresentation(body, MediaType.APPLICATION_JSON);
				representation.setCharacterSet(CharacterSet.UTF_8);
			} finally {
				// Runs even if parsing throws, leaving the entity null in that case.
				response.setEntity(representation);
			}

		} catch (IOException e) {
			_log.error("Could not read content of forwarded init-session response", e);
		}

		response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));

		return true;
	}

	/**
	 * Builds {desiredCapabilities: {browserName: Chrome, chromeOptions: {androidPackage,
	 * androidDeviceSerial}}} so chromedriver drives the Chrome app on that serial.
	 */
	private Map<String, Object> buildChromeCapabilities(String serialNumber) {
		Map<String, Object> chromeOptions = new HashMap<>();
		chromeOptions.put("androidPackage", "com.android.chrome");
		chromeOptions.put("androidDeviceSerial", serialNumber);

		Map<String, Object> desiredCapa = new HashMap();
		desiredCapa.put("chromeOptions", chromeOptions);
		desiredCapa.put("browserName", "Chrome");
		Map<String, Object> desiredCapabilities = new HashMap<String, Object>();
		desiredCapabilities.put("desiredCapabilities", desiredCapa);
		return desiredCapabilities;
	}

	/**
	 * The earlier session id comes from chromeSessionIds, removing that mapping, or else from the
	 * oldChromeDriverSessionId capability; nothing is quit if neither has one.
	 */
	private void releaseChromeDriver(String serialNumber, Map desiredCapabilities, String chromeDriverUrlStr) {
		// Close the chrome driver of the device and quit its previous session

		Device dev = DeviceManager.getInstance().findDeviceBySerial(serialNumber);
		if (dev != null && dev instanceof AbstractAndroidDevice) {
			((AbstractAndroidDevice) dev).closeChromeDriver();
		}

		String closeChromeDriverSessionId = chromeSessionIds.remove(serialNumber);
		if (closeChromeDriverSessionId == null) {
			closeChromeDriverSessionId = (String) desiredCapabilities.get("oldChromeDriverSessionId");
		}
		if (closeChromeDriverSessionId != null) {
			quitChromeSession(closeChromeDriverSessionId, chromeDriverUrlStr);
		}
	}

	public static String toHttpUrl(String hostOptPort) {
		if (hostOptPort.toLowerCase().startsWith("http://") || hostOptPort.toLowerCase().startsWith("https://")) {
			return hostOptPort;
		}
		int posIdx = hostOptPort.lastIndexOf(':');
		if (posIdx < 0) {
			return "http://" + hostOptPort;
		}
		String portIdStr = hostOptPort.substring(posIdx + 1);
		if ("443".equals(portIdStr)) {
			return "https://" + hostOptPort.substring(0, posIdx);
		}
		return "http://" + hostOptPort;
	}

	/**
	 * Asks the controller for a new test report id, waiting up to 20 seconds, and on success adds
	 * reportUrl as the manager URL plus /#/test/ and the id. Failures and a null id are ignored,
	 * so session creation goes on without it.
	 */
	private void createReportUrl(Map<String, Object> desiredCapabilities, ControllerInterface ci) {
		Future<String> future = TaskExecutor.getInstance().submit("create-test-manager", ci::createNewManagerTest);
		try {
			String reportId = future.get(20, TimeUnit.SECONDS);
			if (reportId != null) {
				String managerUrl = StudioConfiguration.getInstance().getProperty("manager.url");
				desiredCapabilities.put("reportUrl", toHttpUrl(managerUrl) + "/#/test/" + reportId);
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// swallow
			future.cancel(true);
		}
	}

	private String generateSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns only the desiredCapabilities object of the JSON body, or null when Gson parses the
	 * body to null, as for an empty body.
	 */
	private Map<String, Object> parseDesiredCapabilities(String entityAsText) {
		Map<String, Object> map = new Gson().fromJson(entityAsText, Map.class);
		if (map == null)
			return null;
		return (Map<String, Object>) map.get("desiredCapabilities");
	}

}
