/*
 * Lists the MSSB devices the cloud server holds for the agent given at construction, through
 * listMssbDevices.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetMssbDevicesForDhmRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;
    private String agentIp;

    public GetMssbDevicesForDhmRequest(CloudServerClient cloudServer, String agentIp) {
        this.agentIp = agentIp;
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.listMssbDevices(agentIp);
        } catch (Exception e) {
            return getDefaultResult();
        }
    }

    @Override
    public Object getDefaultResult() {
        // Unlike most requests in this package, this fallback logs nothing; an exception from
        // listMssbDevices just yields a new empty list.
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "get list mssb devices for DHM request";
    }
}
