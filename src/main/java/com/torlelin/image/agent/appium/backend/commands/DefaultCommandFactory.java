/*
 * Builds commands by reflection and injects the shared state into each one. Construction wraps the
 * controller in a proxy, switches the report display off and reads the device OS once, which fixes
 * the device type for every command made later. Until setSession supplies a session, only
 * session-creating commands can be built; resetSession returns the factory to that state. The
 * session id, context type and server URL are only stored for callers.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSessionCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.util.Objects;

public class DefaultCommandFactory implements CommandFactory {

    /**
     * Creates a command factory.
     * @param controller - actual instance of controller. The proxy will be created around
     */
    public static CommandFactory create(ControllerInterface controller) {
        // The only way to obtain an instance, since the constructor is private.
        return new DefaultCommandFactory(controller);
    }

    private SessionState session = null;
    private final ControllerInterface controller;
    protected DeviceType deviceType;
    private String sessionId = null;
    private ContextType contextType = null;
    private String serverUrl = null;

    private void readDeviceOs() {
        Object osText = controller.getDeviceProperty("device.os").get("text");
        // A missing or blank "text" entry of the device.os property stops construction with an
        // unknown-error exception.
        if (osText == null || osText.toString().trim().isEmpty()) {
            throw STAppiumException.newUnknownErrorException(
                    "Failed to retrieve 'device.os' property from device. Device might be not locked");
        }
        // "android" in any letter case gives ANDROID; any other non-blank value, e.g. "iOS", gives
        // IOS.
        deviceType = "android".equalsIgnoreCase(Objects.toString(osText,"android")) ?
                DeviceType.ANDROID :
                DeviceType.IOS;
    }

    private DefaultCommandFactory(ControllerInterface controller) {
        // The proxy is built first, so the next two calls already go through it.
        this.controller = ControllerProxyFactory.createProxy(controller);
        // Display starts off; CommandReporter switches it on only around each write.
        this.controller.setShowReport(false);
        readDeviceOs();
    }


    @Override
    public Command createCommand(DriverCommand ecmd, ImmutableMap<String, Object> params) {
        if (ecmd==null)
            throw STAppiumException.newUnknownErrorException("Factory cannot create appium-command, ecmd is null");
        // With no session, only subclasses of CreateSessionCommand may be created; everything else
        // fails as no-such-session.
        if (session == null && !CreateSessionCommand.class.isAssignableFrom(ecmd.commandClass)) {
            throw STAppiumException.newNoSuchSessionExceptionException();
        }
        Class<?> commandClass = ecmd.commandClass;
        // Only the first public constructor is used and it is called with no arguments, so each
        // command class is expected to have a single public no-argument constructor.
        Constructor<?>[] execCtors = commandClass.getConstructors();
        AbstractCommand newCommand = null;
        try {
            // The cast needs an AbstractCommand subclass; a failed cast is caught below just like
            // a failed constructor call.
            newCommand = (AbstractCommand) execCtors[0].newInstance();
        } catch (Exception e) {
            throw STAppiumException.newUnknownErrorException(
                    "invoking the c'tor of " + ecmd.driverCommandName +
                            " with parameters=" + params.toString());
        }
        // Every dependency is set before the command is returned; for session creation the
        // injected session may still be null.
        newCommand.setController(controller);
        newCommand.setDeviceType(deviceType);
        newCommand.setSession(session);
        newCommand.setParams(params);
        newCommand.setCommandType(ecmd);
        // The factory passes itself, giving the command access to session id, context type and
        // server URL.
        newCommand.setContextType(this);

        return newCommand;
    }

    @Override
    public Command createCommand(DriverCommand ecmd) {
        // Uses an empty immutable parameter map.
        return createCommand(ecmd, ImmutableMap.of());
    }


    @Override
    public void resetSession() {
        // After this, only session-creating commands can be created.
        this.session = null;
    }

    @Override
    public void setSession(SessionState session) {
        this.session = session;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }


    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }



    @Override
    public ContextType getContextType() {
        return contextType;
    }

    @Override
    public void setContextType(ContextType contextType) {
        this.contextType = contextType;
    }

    @Override
    public String getServerUrl() {
        return this.serverUrl;
    }


    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
