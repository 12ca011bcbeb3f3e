package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCacheService;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Cloud server client that also serves cached server data and SIM card operations.
 */
public interface CloudServerClientService extends CloudServerCacheService, SimCardProvider {

    /**
     * Receives device serial numbers mapped to their latest activity date.
     */
    void sendLatestDevicesInteractions( Map<String, Date> map );

    boolean isRestrictedClient();

    boolean isPasswordAboutToExpire();

    List<CloudServerApplicationInfo> getCloudApplications();

    List<CloudServerApplicationInfo> getAllCloudApplications();

    List<CloudServerNVProfile> getNVProfiles();
}
