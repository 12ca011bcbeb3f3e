/*
 * Runtime exception carrying an ErrorCode and a mutable map payload whose "message" entry holds
 * the error text. The constructor is private, so the static factories are the only way to build
 * one. Each factory composes text from a command, selector, context or cause and picks the
 * ErrorCode, and with it the HTTP status. getMessage reads the text from the map, and
 * appendMessage extends that same entry in place.
 */
package com.torlelin.image.agent.appium.backend.errors;

import com.torlelin.image.agent.appium.backend.context.AppContext;
import com.torlelin.image.agent.appium.backend.context.Selector;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.torlelin.image.agent.appium.backend.errors.ErrorCode.*;

public class STAppiumException extends RuntimeException {
    public final ErrorCode err;
    /**
     * Starts as a HashMap with a single "message" entry, which getMessage and appendMessage both
     * read and rewrite.
     */
    public final Map<String, Serializable> value;

    /**
     * super is not given the message, so Throwable's own message stays null and the text lives
     * only in the map.
     */
    private STAppiumException(ErrorCode err, String message) {
        this.err = err;
        Map<String, Serializable> msg = new HashMap<>();
        msg.put("message", message);
        this.value = msg;
    }

    @Override
    public String getMessage() {
        if (value != null && value.containsKey("message")) {
            return value.get("message").toString();
        } else {
            // Reached only when the map lacks "message", and then returns Throwable's message,
            // which these constructors leave null.
            return super.getMessage();
        }
    }

    public void appendMessage(String message) {
        if (value == null || !(value instanceof Map))
            return;
        Object o = value.get("message");
        String oldMessage = o == null ? null : o.toString();
        // Joins with one space: an existing "timeout" plus "after 5s" becomes "timeout after 5s".
        // If no message is stored, the new text is used alone.
        String newMessage = oldMessage == null ? message : oldMessage + " " + message;
        value.put("message", newMessage);
    }

    public static STAppiumException newBadParametersException(DriverCommand driverCommand, String parameter) {
        // For a command named "click" missing "id" this gives "Failed to execute command: click.
        // Missing parameter: id".
        String msg = "Failed to execute command: " + driverCommand.driverCommandName + ". Missing parameter: " + parameter;
        return new STAppiumException(BAD_PARAMETERS, msg);
    }

    public static STAppiumException newBadParametersException(String message) {
        return new STAppiumException(BAD_PARAMETERS, message);
    }

    public static STAppiumException newUnknownErrorException(String action, Exception e) {
        // If the cause has no message, the text reads "<action> error=null".
        return newUnknownErrorException(action + " error=" + e.getMessage());
    }

    public static STAppiumException newUnknownErrorException(AbstractCommand command, Exception e) {
        return newUnknownErrorException("During execution of: " + command.getCommandType().driverCommandName + " occurred error=" + e.getMessage());
    }

    public static STAppiumException newUnknownErrorException(AbstractCommand command, String message) {
        return newUnknownErrorException("During execution of: " + command.getCommandType().driverCommandName + ", " + message);
    }

    /**
     * Every unknown-error overload funnels here, so all of them get this prefix and
     * UNHANDLED_ERROR, which maps to HTTP 500.
     */
    public static STAppiumException newUnknownErrorException(String message) {
        String msg = "An unknown server-side error occurred. " + message;
        return new STAppiumException(UNHANDLED_ERROR, msg);
    }

    public static STAppiumException newUnknownErrorException(List<Exception> exceptions) {
        // Joins each exception's message with ", ". An empty list leaves the text ending in
        // "following errors occurred: ".
        return newUnknownErrorException("following errors occurred: " +
                exceptions.stream().map(Exception::getMessage).collect(Collectors.joining(", ")));
    }

    public static STAppiumException newUnknownCommandException() {
        return new STAppiumException(UNKNOWN_COMMAND, "The requested resource could not be found, or a request was " +
                "received using an HTTP method that is not supported by the mapped resource");
    }

    public static STAppiumException newNotImplementedException(DriverCommand driverCommand) {
        return new STAppiumException(NOT_IMPLEMENTED, String.format("Method '%s' is not implemented",
                driverCommand.driverCommandName));
    }

    public static STAppiumException newNotImplementedException(AbstractCommand command, AppContext context) {
        String cmdName = command.getCommandType().driverCommandName;
        // Objects.toString substitutes "unknown" when the command has no device type.
        String platform = Objects.toString(command.getDeviceType(), "unknown");
        String message = String.format("Method '%s' on the %s platform is not implemented for context: %s",
                cmdName, platform, context.getAppiumName());
        return new STAppiumException(NOT_IMPLEMENTED, message);
    }

    public static STAppiumException newNotImplementedException(AbstractCommand command) {

        String cmdName = command.getCommandType().driverCommandName;
        String platform = Objects.toString(command.getDeviceType(), "unknown");
        String message = String.format("Method '%s' on the %s platform is not implemented",
                cmdName, platform);

        return new STAppiumException(NOT_IMPLEMENTED, message);
    }

    public static STAppiumException newNotImplementedException(String message) {
        return new STAppiumException(NOT_IMPLEMENTED, message);
    }

    public static STAppiumException newNoSuchElementException(Selector selector) {
        // Selector-based lookups report the 404 variant, while the id-based and missing-attribute
        // factories below use the 500 variant.
        return new STAppiumException(NO_SUCH_ELEMENT_404, "An element could not be located on the page using the given " +
                "search parameters (" + selector + ")");
    }

    public static STAppiumException newNoSuchElementException(String id) {
        return new STAppiumException(NO_SUCH_ELEMENT_500, "An element could not be located on the page using the given " +
                "search parameters (id='" + id + "')");
    }

    public static STAppiumException newJavascriptException(String message) {
        return new STAppiumException(JAVASCRIPT_ERROR, "javascript error. " + message);
    }

    public static STAppiumException newInvalidSelectorException(String strategy) {
        String msg = String.format("Locator Strategy '%s' is not supported for this session", strategy);
        // Both invalid-selector factories use the 500 variant, never INVALID_SELECTOR_ERROR_400.
        return new STAppiumException(INVALID_SELECTOR_ERROR_500, msg);
    }

    public static STAppiumException newNoAttributeElementException(String attribute) {
        return new STAppiumException(NO_SUCH_ELEMENT_500, "An element doesn't have an attribute-name:'" + attribute + "'");
    }

    public static STAppiumException newInvalidSelectorException(String selectorName, String selector) {
        String msg = String.format("Argument was an invalid selector (e.g. XPath/CSS). %s = %s", selectorName, selector);
        return new STAppiumException(INVALID_SELECTOR_ERROR_500, msg);
    }

    public static STAppiumException newNoSuchContextException(String context, Set<String> contexts) {

        String contextsList = contexts.toString();
        // The available contexts appear in the collection's toString form, brackets included,
        // unlike the window-handle message below.
        String msg = String.format("No such context ('%s') found, only %s available", context, contextsList);
        return new STAppiumException(NO_SUCH_CONTEXT, msg);
    }

    public static STAppiumException newUnableToCaptureScreenException(String message) {
        return new STAppiumException(UNABLE_TO_CAPTURE_SCREEN, "unable to capture screen. " + message);
    }

    public static STAppiumException newNoSuchWindowException(String contextHandle, List<String> contexts) {
        // For handles h1 and h2 the list text "[h1, h2]" becomes "h1, h2". An empty list "[]"
        // yields an empty string.
        String contextsList = contexts.toString();
        // strip the surrounding brackets of the list's string form
        String contextListFormatted = contextsList.substring(1, contextsList.length() - 1);
        String msg = String.format("Window-handle '%s' doesn't exists. Only the following window-handles are available: %s",
                contextHandle, contextListFormatted);
        return new STAppiumException(NO_SUCH_WINDOW, msg);
    }

    public static STAppiumException newSessionNotCreateException(String message) {
        return new STAppiumException(SESSION_NOT_CREATED, message);
    }

    public static String formatNoSuchSession(Optional<String> msg) {
        // Optional.of("expired") appends " (expired)". An empty Optional appends nothing.
        return "A session is either terminated or not started" + msg.map(s -> " (" + s + ")").orElse("");
    }

    public static STAppiumException newNoSuchSessionExceptionException() {
        return new STAppiumException(NO_SUCH_SESSION, formatNoSuchSession(Optional.empty()));
    }


}
