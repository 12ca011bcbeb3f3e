/*
 * Ends a session on request: its factory is removed from the shared map, its chromedriver mapping
 * dropped and its controller closed, or NO_SUCH_SESSION is sent when the id is not registered.
 * removeSession is also used by CreateSessionHandler to undo a failed creation.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;

public class DeleteSessionHandler extends BaseHandler {

	private static Logger _log = Logger.getLogger(DeleteSessionHandler.class.getName());

	public DeleteSessionHandler(Map<String, CommandFactory> sessions, Map<String, String> chromeSessionIds,
			DriverCommand command) {
		super(sessions, chromeSessionIds, command);

	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);

		String sessionId = extractSessionId(request);
		boolean removedSession = removeSession(sessionId, sessions, chromeSessionIds);
		if (!removedSession) {
			String msg = STAppiumException.formatNoSuchSession(Optional.ofNullable(sessionId));
			_log.warn(msg);
			sendError(sessionId, ErrorCode.NO_SUCH_SESSION, response, msg, null);
		}
	}

	/**
	 * Synchronized on the class, so removals from both handlers run one at a time. Returns true
	 * only if a factory was registered under the id; the mapping whose value equals the factory's
	 * chromedriver session id is removed, and the controller found by the rebuilt client id is
	 * closed, both only when that session id is non-null.
	 */
	public synchronized static boolean removeSession(String sessionId, Map<String, CommandFactory> sessions,
			Map<String, String> chromeSessionIds) {
		CommandFactory commandFactory = sessions.remove(sessionId);
		if (commandFactory != null) {
			String chromeSessionId = commandFactory.getSessionId();
			if (chromeSessionId != null) {
				chromeSessionIds.entrySet().stream().filter(e -> e.getValue().equals(chromeSessionId)).findFirst()
						.ifPresent(e -> {
							String removedSessionId = chromeSessionIds.remove(e.getKey());
						});
				String clientId = "clientID:jsonwp:version=1.00:" + sessionId;
				ControllerInterface controller = ControllerManager.getInstance().getController(clientId);
				if (controller != null) {
					closeController(controller, clientId);
				}
			}
		}
		return commandFactory != null;
	}

}
