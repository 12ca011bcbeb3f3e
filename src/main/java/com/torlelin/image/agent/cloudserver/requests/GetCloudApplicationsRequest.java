/*
 * Fetches the applications the cloud server returns from getApplications, as opposed to
 * getAllApplications used by GetAllCloudApplicationsRequest. Any exception yields
 * getDefaultResult, which logs "Failed to get cloud applications request" and returns a new empty
 * list.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetCloudApplicationsRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;

    public GetCloudApplicationsRequest(CloudServerClient cloudServer){
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getApplications();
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
        return "get cloud applications request";
    }
}
