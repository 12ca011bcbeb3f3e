/*
 * Lists the cloud server's devices that report the status "online" and pass
 * DeviceUtils.isNotWatch, collected into a new list.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloudserver.CloudRequest;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetDevicesRequest implements CloudRequest {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudServerClient cloudServer;


    public GetDevicesRequest(CloudServerClient cloudServer) {
        this.cloudServer = cloudServer;
    }

    @Override
    public Object execute() {
        try {
            // The status comparison is exact and case-sensitive. A device with a null status
            // throws inside the stream, and the catch turns that into the logged empty default, so
            // one such device empties the whole result.
            return cloudServer.getDevices().stream()
                    .filter(deviceInfo -> deviceInfo.getDeviceStatus().equals("online"))
                    .filter(DeviceUtils::isNotWatch)
                    .collect(Collectors.toList());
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
        return "Get devices request";
    }
}
