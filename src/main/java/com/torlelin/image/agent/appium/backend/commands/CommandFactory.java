/*
 * Contract for building commands, with or without parameters, and for holding per-session state:
 * the session, session id, context type and server URL.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableMap;

public interface CommandFactory {
    Command createCommand(DriverCommand ecmd, ImmutableMap<String, Object> params);
    Command createCommand(DriverCommand ecmd);

    void resetSession();

    void setSession(SessionState session);

    String getSessionId();

    void setSessionId(String sessionId);

    ContextType getContextType();

    void setContextType(ContextType contextType);

    String getServerUrl();

    void setServerUrl(String serverUrl);
}
