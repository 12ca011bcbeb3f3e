/*
 * Wraps a license-expiration check against the cloud server as a CloudRequest. Execute delegates
 * to the client, and any exception falls back to getDefaultResult, which logs under the
 * CloudServerManager logger category and reports that the license cannot be checked.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import org.apache.log4j.Logger;

public class CheckLicenseExpirationRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;

    public CheckLicenseExpirationRequest(CloudServerClient cloudServer) {
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.checkLicenseExpiration();
        } catch (Exception e) {
            return getDefaultResult();
        }
    }

    /**
     * Reached from execute on any exception; the message embeds toString, so it reads "Failed to
     * Check Licence Expiration request".
     */
    @Override
    public Object getDefaultResult() {
        _log.error("Failed to " + toString());
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    @Override
    public String toString() {
        return "Check Licence Expiration request";
    }
}
