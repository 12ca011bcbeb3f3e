/*
 * Fetches the NV profiles from the cloud server as a CloudRequest. When the client call throws,
 * getDefaultResult logs "Failed to get NV profiles" and supplies a new empty list instead.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetNVProfilesRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    /**
     * Package-private rather than private, so other classes in this package can read or replace
     * the client.
     */
    CloudServerClient cloudServer;

    public GetNVProfilesRequest(CloudServerClient cloudServer) {
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getNVProfiles();
        } catch (Exception e) {
            return getDefaultResult();
        }
    }

    @Override
    public Object getDefaultResult() {
        _log.error("Failed to get NV profiles");
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "Get NV profiles request";
    }
}
