/*
 * Asks the cloud server for the SIM cards of one agent, identified by the agentIp given at
 * construction. A failing call is logged and replaced by a new empty list from getDefaultResult.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetAvailableSimCardsForAgentRequest implements CloudRequest {
    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;
    private String agentIp;

    public GetAvailableSimCardsForAgentRequest(CloudServerClient cloudServer, String agentIp) {
        this.agentIp = agentIp;
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getAllSimCardForAgent(agentIp);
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
        // Because agentIp is part of this text, the "Failed to ..." error written by
        // getDefaultResult names the agent whose SIM cards could not be fetched.
        return "get available sim card for agent " + agentIp + " request";
    }
}
