/*
 * Immutable outcome of a command that pairs an ErrorCode with a value. The factories build success
 * results, error results whose value is a {"message": text} map, results copied from an
 * STAppiumException, and results decoded from a JSON response body with "status" and "value"
 * fields.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Optional;

import org.restlet.Response;

public class CommandResult {

    public boolean isSuccess() {
        // Compares numeric JSON codes, so success depends on the code number rather than enum
        // identity.
        return this.err.jsonCode == ErrorCode.SUCCESS.jsonCode;
    }

    public final ErrorCode err;
    public final Object value;

    private CommandResult(ErrorCode err, Optional<String> message) {
        this.err = err;
        // A message is wrapped as a one-entry map under "message"; with no message the value is
        // null.
        this.value =  message.isPresent()?ImmutableMap.of("message", message.get()):null;
    }

    private CommandResult(ErrorCode err, Object value) {
        this.err = err;
        this.value = value;
    }

    public String getMessage() {
        // Returns the "message" entry only when the value is a map; in every other case it returns
        // the empty string.
        if (value != null && value instanceof Map) {
            Object messageObject = ((Map)value).get("message");
            return messageObject == null ? "" : messageObject.toString();
        }
        return "";
    }


    private CommandResult(STAppiumException stape) {
        this(stape.err, stape.value);
    }

    public static CommandResult error(ErrorCode err, String message) {
        return new CommandResult(err, Optional.ofNullable(message));
    }

    public static CommandResult errorWithValue(ErrorCode err, Object value) {
        // A map with a "message" key keeps only that message and drops its other entries; any
        // other non-null value becomes a message through toString.
        if (value instanceof Map && ((Map)value).containsKey("message")) {
            return new CommandResult(err, Optional.ofNullable(((Map)value).get("message").toString()));
        }
        // A null value gives an error result without a message.
        return error(err, value == null ? null : value.toString());
    }


    public static CommandResult fromException(STAppiumException stape) {
        return new CommandResult(stape);
    }


    public static CommandResult successWithoutValue() {
        return success((Object)null);
    }

    public static CommandResult success(Object value) {
        return new CommandResult(ErrorCode.SUCCESS, value);
    }

    public static CommandResult fromResponse(Response response) {
        final Map<String, ?> resultMap = new Gson().fromJson(response.getEntityAsText(), Map.class);
        // Gson reads JSON numbers into a Map as doubles, so status arrives as e.g. 0.0 and is
        // truncated to int before the lookup.
        ErrorCode mastercontrolErrorCode = ErrorCode.findByJsonCode((int)Double.parseDouble(resultMap.get("status").toString()));
        if (mastercontrolErrorCode == ErrorCode.SUCCESS) {
            return success(resultMap.get("value"));
        } else {
            return errorWithValue(mastercontrolErrorCode, resultMap.get("value"));
        }
    }

    public CommandResult withValue(Object value) {
        // Keeps the error code and replaces the value.
        return new CommandResult(err, value);
    }
}
