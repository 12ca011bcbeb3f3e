/*
 * Returns the cloud server's devices for which DeviceUtils.isDeviceUsable is true, collected into
 * a new list. Unlike GetDevicesRequest, it applies no status string or watch filter of its own.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetNonOfflineDevicesRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;


    public GetNonOfflineDevicesRequest(CloudServerClient cloudServer) {
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            return cloudServer.getDevices().stream()
                    .filter(this::isNotOffline)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // An exception here yields an empty list without calling getDefaultResult, so no error
            // is logged.
            return new ArrayList<CloudServerDeviceInfo>();
        }
    }

    /**
     * Delegates the whole decision to DeviceUtils.isDeviceUsable and adds no check of its own.
     */
    private boolean isNotOffline(CloudServerDeviceInfo device) {
        return DeviceUtils.isDeviceUsable(device);
    }

    @Override
    public Object getDefaultResult() {
        _log.error("Failed to " + toString());
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "Get Non Offline Devices request";
    }

}
