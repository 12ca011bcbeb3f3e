/*
 * Handles each XML-RPC call for the agent. Ping requests are answered at once, before session
 * validation and without the executor. Any other call has its session id validated, runs on
 * TaskExecutor, and is awaited with an optional timeout. Failures become error response maps from
 * XmlRpcAgentServer. Every return passes through sanitizeResponse, and the shared TestReporter
 * from ControllerManager gets time, status and label updates keyed by session id.
 */
package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.image.ControllerInterface;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcServerWorker;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

class AgentRpcWorker extends XmlRpcServerWorker
{

    final AgentWorkerFactory owner;

    AgentRpcWorker(AgentWorkerFactory owner, XmlRpcServerWorkerFactory factory)
    {
        super(factory);
        this.owner = owner;
    }


    @Override
    public Object execute(XmlRpcRequest request)
    {
        SessionXmlRpcRequest sessionRequest = new SessionXmlRpcRequest(request, null);
        String methodName = sessionRequest.getMethodName();

        String name = Thread.currentThread().getName();

        // Drops the "XML-" thread name prefix for the task name; for example, "XML-7" becomes "7".
        if (name.startsWith("XML-"))
        {
            name = name.substring(4);
        }
        String sessionId = sessionRequest.sessionId;

        // The match is case-insensitive and on a substring, so any method name containing
        // "pingserver" takes this path.
        if (methodName.toLowerCase().contains("pingserver"))
        {
            final Map<String, Object> response = XmlRpcAgentServer.pingResponse();
            TestReporter tr = ControllerManager.getInstance();
            tr.setTime(sessionId);

            return sanitizeResponse(response);

        }

        // Only the local name used for the task name and error text loses the prefix; the request
        // still carries the full method name.
        if (methodName.toLowerCase().startsWith("agent."))
        {
            methodName = methodName.substring("agent.".length());
        }

        int sid = sessionId.length();

        // The session id must have at least 5 characters, or substring throws here, outside the
        // try. For example, thread "XML-7", method "agent.click" and session "abcdef12345" give
        // "7-click-sid:12345".
        String taskName = name + "-" + methodName + "-sid:" + sessionId.substring(sid - 5);

        Map<String, Object> response;

        try
        {
            XmlRpcAgentServer.validateSessionId(sessionId);

            // The task runs executeRequest on an executor thread, which dispatches through
            // super.execute.
            Future<Map<String, Object>> future = TaskExecutor.getInstance().submit(taskName, () -> executeRequest(sessionRequest, sessionId));
            boolean setDevice = false;

            if (sessionRequest.getMethodName().toLowerCase().contains("setdevice") || sessionRequest.getMethodName().toLowerCase().contains("lockdevice"))
            {
                setDevice = true;
            }

            try
            {
                // Device set and lock calls always get a bounded wait. With commandTimeOut 60 the
                // wait is 300 seconds, with 600 it is 600, and with 0 only these device calls are
                // bounded.
                if (XmlRpcAgentServer.commandTimeOut > 0 || setDevice)
                {

                    int cmdTimeOut = Math.max(XmlRpcAgentServer.commandTimeOut, 300);
                    response = future.get(cmdTimeOut, TimeUnit.SECONDS);
                }
                else
                {
                    response = future.get();
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e)
            {
                // cancel(true) asks the executor to interrupt the task if it is still running.
                future.cancel(true);
                String errorMessage = methodName + " - execution failed.";

                final Exception fe = e;
                // An ExecutionException wraps the task's own exception, so its cause message is
                // reported; a TimeoutException normally has no cause, so its own message is used.
                String errorText = fe.getCause() == null ? fe.getMessage() : fe.getCause().getMessage();
                response = XmlRpcAgentServer.errorResponse(sessionId, errorText, errorMessage);
                TestReporter tr = ControllerManager.getInstance();
                tr.setStatus(sessionId, false);
                return sanitizeResponse(response);
            }

        } catch (Throwable e)
        {
            // Reached when validateSessionId, submit or anything else in the outer try throws
            // outside the inner catch.
            XmlRpcAgentServer._log.error("Agent worker exception", e);
            Map<String, Object> rpcResponse = XmlRpcAgentServer.errorResponse(sessionId,
                    "Unexpected exception while trying to process xml rpc request:" + e.getMessage(), "Could not perform " + methodName);
            TestReporter tr = ControllerManager.getInstance();
            tr.setLabel(sessionId);
            tr.setStatus(sessionId, false);

            return sanitizeResponse(rpcResponse);
        } finally
        {
            // Runs after every return inside the try, including the failure returns, so
            // post-execution checks and time updates also happen for failed calls, though not for
            // pings.
            ControllerInterface ctrlInstance = ControllerManager.getInstance().getController(sessionId);
            if (ctrlInstance != null)
            {
                ctrlInstance.postExecutionChecking(methodName);
            }
            TestReporter tr = ControllerManager.getInstance();
            tr.setTime(sessionId);
            Thread.currentThread().setName(name);
        }

        // Reached only when the future completed normally.
        TestReporter tr = ControllerManager.getInstance();
        tr.setTime(sessionId);
        tr.setStatus(sessionId, false);
        return sanitizeResponse(response);
    }

    private Map<String, Object> executeRequest(XmlRpcRequest request, String sessionId)
    {
        try
        {
            Object serverResponse = super.execute(request);
            if (serverResponse instanceof Map)
            {
                return (Map<String, Object>) serverResponse;
            }
            // A non-map result becomes a one-entry map under "text"; a null result becomes the
            // string "null".
            return Collections.singletonMap("text", String.valueOf(serverResponse));
        } catch (XmlRpcException e)
        {
            XmlRpcAgentServer._log.error("XML RPC server exception", e);
            // The session label is set only when ProductConfig.automationOnly is off.
            if (!ProductConfig.automationOnly)
            {
                TestReporter tr = ControllerManager.getInstance();
                tr.setLabel(sessionId);
            }

            return XmlRpcAgentServer.errorResponse(sessionId, "Unexpected exception while trying to process xml rpc request", e.getMessage());
        }
    }

    private Object sanitizeResponse(Map<String, Object> response)
    {

        // A missing response becomes an empty map rather than null.
        if (response == null)
        {
            XmlRpcAgentServer._log.warn("Response is null.");
            return new HashMap<>();
        }
        // Null values are replaced in place by the string "null", because standard XML-RPC has no
        // null value to encode.
        for (String key : response.keySet())
        {
            if (response.get(key) == null)
            {
                XmlRpcAgentServer._log.error("Null response value in XMLRPC result map for key " + key);
                response.put(key, "null");

            }
        }
        return response;
    }
}
