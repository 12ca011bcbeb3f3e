/*
 * Fetches the current user from the cloud server. Both the failure path in execute and
 * getDefaultResult answer null, so callers must handle a null user; only getDefaultResult writes
 * the "Failed to get user info" error.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import org.apache.log4j.Logger;

public class GetUserInfoRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    CloudServerClient cloudServer;

    public GetUserInfoRequest(CloudServerClient cloudServer) {
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getCurrentUser();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getDefaultResult() {
        _log.error("Failed to get user info");
        return null;
    }

    @Override
    public String toString() {
        return "Get User Info request";
    }
}
