/*
 * Reads the cloud server's configuration through the client, answering with a new empty HashMap
 * when the call throws.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class GetCloudServerConfigurationRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;

    public GetCloudServerConfigurationRequest(CloudServerClient cloudServer){
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getCloudServerConfiguration();
        } catch (Exception e) {
            // This path returns the empty map directly rather than through getDefaultResult, so a
            // failure here writes no log line.
            return new HashMap<>();
        }
    }

    @Override
    public Object getDefaultResult() {
        // Logs via toString, giving "Failed to Get Cloud Server Configuration request", then
        // returns the same empty-map shape as the failure path in execute.
        _log.error("Failed to " + toString());
        return new HashMap<>();
    }

    @Override
    public String toString() {
        return "Get Cloud Server Configuration request";
    }
}
