/*
 * Base class for driver commands. A factory creates each instance empty, injects the controller,
 * session, device type, parameters, command type and factory through the setters, and then calls
 * execute. execute runs beforeExecute and then the subclass's doExecute, which stores its output
 * in the private result field through setResult or readResult. That value becomes a success
 * CommandResult, and any exception becomes an error result. afterExecute then gets the final
 * result and hands it to CommandReporter when the session attributes carry report options.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.network.NetworkConditions;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.session.SessionState;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.google.gson.Gson;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

/**
 * Base class for commands.
 * The command is created empty and then the required arguments are injected.
 */
public abstract class AbstractCommand implements Command {
    protected static Logger _log = Logger.getLogger(AbstractCommand.class);

    protected ControllerInterface controller;
    protected SessionState session;
    /**
     * Starts empty and is replaced as a whole by setParams, so the getters read whatever map the
     * factory injected.
     */
    protected Map<String, Object> params = new HashedMap();
    protected DeviceType deviceType = DeviceType.UNKNOWN;
    protected CommandFactory contextType;
    protected DriverCommand commandType;

    /**
     * Subclasses call this to guard web-only commands; it needs session set and throws a
     * not-implemented error naming the current context.
     */
    protected void assertWeb() {
        if (!session.getContext().isWeb()) {
            throw STAppiumException.newNotImplementedException(this, session.getContext());
        }
    }

    /**
     * Clears the network-conditions profile on the controller once the session reports itself
     * closed; otherwise it does nothing.
     */
    protected void closeIfNeeded() {
        if (session.isClosed()) {
            NetworkConditions.clearProfile(controller);
        }
    }

    public DriverCommand getCommandType() {
        return commandType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    protected boolean isAndroid() {
        return deviceType == DeviceType.ANDROID;
    }

    protected boolean isIOS() {
        return deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
    public void setController(ControllerInterface controller) {
        this.controller = controller;
    }
    public ControllerInterface getController() {
        return controller;
    }

    public void setCommandType(DriverCommand commandType) {
        this.commandType = commandType;
    }

    public void setSession(SessionState session) {
        this.session = session;
    }

    public void setContextType(CommandFactory contextType) {
        this.contextType = contextType;
    }


    /**
     * An Iterable value is joined from each item's toString with no separator, e.g. ["ab", "c"]
     * gives "abc". Other values use toString directly, and an absent key ends in a
     * NullPointerException.
     */
    protected String getString(String name) {
        Object value = params.get(name);
        if (value instanceof Iterable) {
            String text = "";
            for (Object item : (Iterable<?>) value) {
                text += item.toString();
            }
            return text;
        }
        return params.get(name).toString();
    }

    /**
     * Returns the value of the first listed name that is present, so argument order sets priority;
     * returns null when none is present.
     */
    protected String getFirstParam(String... names) {
        for (String name : names) {
            if (params.containsKey(name)) {
                return params.get(name).toString();
            }
        }
        return null;
    }

    protected byte[] getByteArray(String name) {
        return (byte[])params.get(name);
    }

    /**
     * Returns null both when the key is absent and when the value is not an Object array, so a
     * List value also yields null.
     */
    protected Object[] getArray(String name) {
        Object object = params.get(name);
        if (object instanceof Object[]) {
            return (Object[])object;
        } else {
            return null;
        }
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Any text other than "true", in any letter case, gives false.
     */
    protected Boolean getBoolean(String name) {
        return Boolean.parseBoolean(params.get(name).toString());
    }

    /**
     * Accepts integer or decimal text such as "3" or "3.0" and rounds via Math.round, so "2.5"
     * gives 3 and "-2.5" gives -2.
     */
    protected int getInt(String name) {
        Double d = Double.parseDouble(params.get(name).toString());
        return Long.valueOf(Math.round(d)).intValue();
    }

    protected Map<String, Object> getMap(String name) {
        return (Map<String, Object>) params.get(name);
    }

    /**
     * Gson parses the value's string form as JSON into klass, so the stored value must print as
     * valid JSON.
     */
    protected <T> T getObject(String name, Class<T> klass) {
        return new Gson().fromJson(params.get(name).toString(), klass);
    }

    /**
     * Resolves an element id through the controller's cache and throws a no-such-element error
     * when the id is unknown.
     */
    protected CacheEntry findElement(String elementId) {
        return controller.getById(elementId).orElseThrow(
                () -> STAppiumException.newNoSuchElementException(elementId));
    }

    /**
     * Holds what doExecute produced; it stays null unless a subclass sets it, which gives a
     * success result with a null value.
     */
    private Object result = null;

    /**
     * Each check throws an unknown-error exception before anything is stored; a key that is
     * present with a null value is accepted and stores null.
     */
    protected void readResult(ParamKey key, Map<String, ?> resultMap) {
        if (resultMap == null) throw  STAppiumException.newUnknownErrorException(
                String.format("Failed to return result of %s, resultMap = null",this.toString()));
        if (key==null) throw  STAppiumException.newUnknownErrorException(
                String.format("Failed to return result of %s, key = null", this.toString()));
        if (!resultMap.containsKey(key.keyName)) throw  STAppiumException.newUnknownErrorException(
                String.format("Failed to return result of %s, key = %s is no present in the resultMap",
                        this.toString(), key.keyName));
        result = resultMap.get(key.keyName);
    }

    protected void setResult(Object result) {
        this.result = result;
    }

    @Override
    public final CommandResult execute() {
        CommandResult commandResut = null;
        try  {
            beforeExecute();
            // beforeExecute always runs first, and result is wrapped only after doExecute returns
            // normally.
            doExecute();
            commandResut = CommandResult.success(result);
        }
        catch (STAppiumException stae) {
            _log.error(stae.getMessage(), stae);
            // The exception's own error code and value become the result unchanged.
            commandResut = CommandResult.fromException(stae);
        }
        catch (Exception e) {
            _log.error(String.valueOf(e), e);
            // Any other exception becomes UNHANDLED_ERROR carrying the exception's message.
            commandResut = CommandResult.error(ErrorCode.UNHANDLED_ERROR, e.getMessage());
        }
        finally {
            // afterExecute gets the result from whichever branch ran, error results included.
            afterExecute(commandResut);
            return commandResut;
        }
    }

    protected void beforeExecute() {

    }

    protected void afterExecute(CommandResult commandResult) {
        // Reports only when the session attributes yield report options; passing true turns the
        // report display off again after writing.
        CapabilityReader.getReportOptions(session.getAttributes()).ifPresent((reportOpt) -> {
            CommandReporter.reportResult(controller, commandType, params, commandResult, true);
        });
    }

    /**
     * Does the command's work and leaves its output through setResult or readResult; if it throws,
     * execute returns an error result.
     */
    protected abstract void doExecute();

}
