/*
 * Parses a command JSON for its type, its mainThread flag and its id, then runs it through
 * OperationManager either inline or on TaskExecutor. An inline command is answered with the
 * operation's result wrapped in a Response carrying the id. A background command is answered at
 * once with a fixed "ok" Response, and its own result is dropped by discard.
 */
package com.torlelin.node.server;

import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.OperationManager;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.gson.Gson;

import java.util.function.Function;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CommandDispatcher {
    private static Logger _log = Logger.getLogger(CommandDispatcher.class);

    /**
     * Built once. It carries no id, so the client cannot match it to a particular command.
     */
    private static final String okResponseJson;

    static {
        Response response = new Response();
        response.setStatus(true);
        response.setMessage("ok");
        okResponseJson = new Gson().toJson(response);
    }

    public static void dispatch(String json, Function<String, Void> responseSender) {
        JSONObject commandObj = new JSONObject(json);
        // org.json throws if "type", "mainThread" or "id" is missing, and the exception propagates
        // to the caller.
        String commandName = commandObj.getString("type");
        boolean runOnMainThread = commandObj.getBoolean("mainThread");
        String id = commandObj.getString("id");
        if (runOnMainThread) {
            runCommand(json, commandName, responseSender, id);
        } else {
            TaskExecutor.getInstance().submit("Run command " + commandName, () -> runCommand(json, commandName, CommandDispatcher::discard, id));
            responseSender.apply(okResponseJson);
        }
    }

    private static Void discard(String s){
        return null;
    }

    /**
     * Throwable is caught, so any failure becomes a Response with status false and the exception
     * message.
     */
    private static void runCommand(String json, String commandName, Function<String, Void> responseSender, String id) {
        Response response = new Response();
        response.setId(id);
        try {
            response.setMessage(OperationManager.MANAGER.execute(json, commandName));
            response.setStatus(true);
        } catch (Throwable e) {
            _log.warn("Message processing failed", e);
            response.setMessage(e.getMessage());
            response.setStatus(false);
        }
        // A failure while sending is only logged; nothing is rethrown to the dispatcher.
        try {
            String responseStr = new Gson().toJson(response);
            responseSender.apply(responseStr);
        } catch (Exception e){
            _log.error("could not send response for " + json,e);
        }
    }
}
