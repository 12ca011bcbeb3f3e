/*
 * Decides whether this client may use the cloud server, returning a CloudServerLicenseInfo
 * constant or the server's own answer. It first reads the server version and denies access as
 * uncheckable if that fails. Servers in the old version range let unrestricted clients in
 * directly. In every other case a parameter map describing the client, product and machine is
 * built and sent to the server's license check, and any exception there ends in the denied
 * default.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.cloudserver.MacAddressResolver;
import com.torlelin.image.agent.cloudserver.VersionCompatibility;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.licenseutil.LicenseUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CheckLicenseRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);
    private CloudServerClient cloudServer;

    public CheckLicenseRequest(CloudServerClient cloudServer) {
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {

        Map<String, String> additionalParameters = new HashMap<>();

        // A failed version call is folded into null so both cases take the same denial path below,
        // without writing a log line.
        String cloudServerVersion;
        try {
            cloudServerVersion = cloudServer.getCloudVersion();
        } catch (Exception e) {
            cloudServerVersion = null;
        }

        if (cloudServerVersion == null) {
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        }

        // servers in the 0.0 - 8.3 version range grant access without a license check to unrestricted clients
        boolean noLicenseCheckNeeded = VersionCompatibility.isVersionInRange(cloudServerVersion, "0.0", "8.3");
        boolean restrictedClient = CloudServerController.CONTROLLER.isRestrictedClient();
        // For example, a server reporting 7.2 to an unrestricted client returns allowed here,
        // while a restricted client always continues to the full check.
        if (noLicenseCheckNeeded && !restrictedClient)
            return CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;

        // Every value in the map is a string, so the restricted flag is sent as "true" or "false".
        additionalParameters.put("isRestrictedClient", String.valueOf(restrictedClient));
        additionalParameters.put("productName", ProjectModel.getInstance().getProductName());
        additionalParameters.put("productVersion", LicenseUtils.getLicenseHolder().getProductVersion());

        // The parameter map is handed to the resolver, and a null result stops the request before
        // the server's license check is contacted.
        if (MacAddressResolver.getMacAddress(additionalParameters) == null) {
            _log.error("MAC Address of machine cannot be identified. Thus preventing access to Cloud Server");
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        }

        try {
            return cloudServer.checkLicense(additionalParameters);
        } catch (Exception e) {
            return getDefaultResult();
        }
    }

    @Override
    public Object getDefaultResult() {
        _log.error("Cannot check license on cloud server");
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    @Override
    public String toString() {
        return "Check Licence request";
    }
}
