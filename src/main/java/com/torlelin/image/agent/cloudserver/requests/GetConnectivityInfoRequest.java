/*
 * Refreshes the cloud server connection state and returns it as a CloudServerConnectionInfo. It
 * can wrap an existing client, or build one from a ConnectionInfo. In the second case, the user
 * name the client reports after the refresh is written back into that ConnectionInfo. Either way
 * the client is closed once execute finishes, on success or failure.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerConnectionInfo;
import com.torlelin.image.agent.cloudserver.CloudServerError;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.cloudserver.ConnectionState;
import com.torlelin.imagestudio.ConnectionInfo;

import org.apache.log4j.Logger;

public class GetConnectivityInfoRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;
    private ConnectionInfo connectionInfo;
    private boolean refresh;

    public GetConnectivityInfoRequest(CloudServerClient cloudServer, boolean refresh) {
        this.cloudServer = cloudServer;
        // Null here marks that there is no ConnectionInfo to update after the refresh.
        this.connectionInfo = null;
        this.refresh = refresh;
    }

    public GetConnectivityInfoRequest(ConnectionInfo connectionInfo, boolean refresh) {
        this.connectionInfo = connectionInfo;
        this.cloudServer = CloudServerClient.fromConnectionInfo(connectionInfo);
        this.refresh = refresh;
    }

    @Override
    public Object execute() {
        try {
            CloudServerConnectionInfo cloudServerConnectionInfo = cloudServer.refreshConnectionInfo(refresh);
            if(connectionInfo != null) {
                connectionInfo.setUserName(cloudServer.getUsername());
            }
            return cloudServerConnectionInfo;
        } catch (Exception e) {
            // Failures are reported as disconnected with GENERAL_FAILURE rather than through
            // getDefaultResult, so nothing is logged on this path.
            return new CloudServerConnectionInfo(ConnectionState.DISCONNECTED, CloudServerError.GENERAL_FAILURE);
        }finally {
            // Runs after the return value is computed, so the caller receives a result whose
            // client is already closed, whichever constructor supplied it.
            if(cloudServer != null) {
                cloudServer.close();
            }
        }
    }

    @Override
    public Object getDefaultResult() {
        _log.error("Failed to get connectivity info");
        return CloudServerConnectionInfo.createDisconnected();
    }

    @Override
    public String toString() {
        return "Get connectivity info request";
    }
}
