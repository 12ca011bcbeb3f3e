/*
 * Declares read access to cached cloud server state, plus removal of a server by its connection
 * name. The state covers connection status, address, user info, two kinds of license info, a
 * configuration map, connectivity info and the non-offline devices.
 */
package com.torlelin.image.agent.cloudserver.simcard;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.image.agent.cloudserver.CloudServerConnectionInfo;

import java.util.Map;
import java.util.Set;

public interface CloudServerCacheService {

    void removeCloudServer( String oldServerConnectionName );

    boolean isConnectedToCloudServer();

    String getCloudServerAddress();

    CloudServerUserInfo getCloudServerUserInfo();

    CloudServerLicenseInfo getCloudServerLicenseExpiration();

    CloudServerLicenseInfo getCloudServerClientAccess();

    Map<String, String> getCloudServerConfiguration();

    CloudServerConnectionInfo getCloudServerConnectivityInfo();

    Set<CloudServerDeviceInfo> getCloudServerNonOfflineDevices();
}
