/*
 * Fetches every application the cloud server lists via getAllApplications, as a CloudRequest. Any
 * exception in the call is turned into getDefaultResult, which logs "Failed to get all cloud
 * applications request" and returns a new empty list, so callers get a list either way.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetAllCloudApplicationsRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;

    public GetAllCloudApplicationsRequest(CloudServerClient cloudServer){
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getAllApplications();
        } catch (Exception e) {
            return getDefaultResult();
        }
    }

    @Override
    public Object getDefaultResult() {
        _log.error("Failed to " + toString());
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "get all cloud applications request";
    }
}
