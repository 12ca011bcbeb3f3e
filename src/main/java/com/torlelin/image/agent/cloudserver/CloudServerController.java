/*
 * Offers the cloud server client operations through one shared instance, each handing off to the
 * CloudServerManager fetched when the enum is first loaded. Calls that need a server name it
 * through getCloudServerAddress, so each answer follows whichever server is active at call time.
 * The only state kept here is the time of the last device count log, which
 * getCloudServerNonOfflineDevices reads and updates; that method also turns a failed device query
 * into an empty result rather than an exception.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.imagestudio.ConnectionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Single-instance enum that implements CloudServerClientService by passing calls to CloudServerManager; the
 * active server key stands in as the cloud server address.
 */
public enum CloudServerController implements CloudServerClientService {

    CONTROLLER;

    private final Logger log = Logger.getLogger(CloudServerController.class);
    /**
     * Epoch milliseconds of the last device count log; starting at 0 lets the first non-empty
     * result log at once.
     */
    private long lastDevicesRequestTime = 0;
    private CloudServerManager cloudServerManager;

    CloudServerController() {
        // Runs once, when CONTROLLER is created, so every call uses the manager instance fetched
        // here.
        cloudServerManager = CloudServerManager.getInstance();
    }

    @Override
    public boolean isConnectedToCloudServer() {
        return cloudServerManager.isConnectedToCloudServer();
    }

    @Override
    public String getCloudServerAddress() {
        return cloudServerManager.getActiveServerKey();
    }

    @Override
    public CloudServerUserInfo getCloudServerUserInfo() {
        return cloudServerManager.getUserInfo(getCloudServerAddress());
    }

    @Override
    public CloudServerLicenseInfo getCloudServerLicenseExpiration() {
        // Unlike getCloudServerClientAccess, this asks the manager for its current license without
        // naming a server.
        return cloudServerManager.getCurrentLicenseInfo();
    }

    @Override
    public CloudServerLicenseInfo getCloudServerClientAccess() {
        return cloudServerManager.getLicenseInfo(getCloudServerAddress());
    }

    @Override
    public Map<String, String> getCloudServerConfiguration() {
        return cloudServerManager.getCloudServerConfiguration();
    }


    @Override
    public CloudServerConnectionInfo getCloudServerConnectivityInfo() {
        String serverKey = getCloudServerAddress();
        // Wraps the active key in a fresh ConnectionInfo so the manager can look up what it holds
        // for that server.
        ConnectionInfo connectionInfo = new ConnectionInfo(serverKey);
        return cloudServerManager.lookupServerInfo(connectionInfo);
    }

    @Override
    public Set<CloudServerDeviceInfo> getCloudServerNonOfflineDevices() {
        List<CloudServerDeviceInfo> devices;
        try {
            devices = cloudServerManager.getDevices(getCloudServerAddress());
        } catch (Exception e) {
            if ( e.getMessage() != null && !e.getMessage().equals("Cloud Server is not configured") ) {
                log.warn("Cannot get device list from cloud server " + e.getMessage());
            }
            devices = new ArrayList<>();
        }
        // Log the device count at most once every four minutes
        if (devices.size() > 0 && System.currentTimeMillis() - lastDevicesRequestTime > 4 * 60 * 1000) {
            log.info("Number of online devices found on cloud server: " + devices.size());
            lastDevicesRequestTime = System.currentTimeMillis();
        }
        // Collected into a set, so entries that are equal collapse into one and the list's order
        // is lost.
        return devices.stream().collect(Collectors.toSet());
    }

    @Override
    public void removeCloudServer(String cloudServerAddress) {
        cloudServerManager.removeCloudServer(cloudServerAddress);
    }

    @Override
    public List<CloudServerApplicationInfo> getCloudApplications() {
        return cloudServerManager.getCloudApplications();
    }

    @Override
    public List<CloudServerApplicationInfo> getAllCloudApplications() {
        return cloudServerManager.getAllCloudApplications();
    }

    @Override
    public boolean isRestrictedClient() {
        return cloudServerManager.isRestrictedClient();
    }

    @Override
    public boolean loadSimToDevice(String deviceId, CloudServerSim pSim) {
        return cloudServerManager.loadSimToDevice(deviceId, pSim);
    }

    @Override
    public boolean unloadSimFromDevice(String deviceId) {
        return cloudServerManager.unloadSimFromDevice(deviceId);
    }

    @Override
    public List<CloudServerSim> getAllSimCardForAgent(String pAgentName) {
        return cloudServerManager.getAllSimCardForAgent(pAgentName);
    }

    @Override
    public boolean isPasswordAboutToExpire() {
        return cloudServerManager.isPasswordAboutToExpire();
    }

    @Override
    public void sendLatestDevicesInteractions(Map<String, Date> interactionsList){
        cloudServerManager.sendLatestDevicesInteractions(interactionsList);
    }

    @Override
    public List<CloudServerMssbTerminal> getCloudServerMssbTerminal(String deviceId) {
        return cloudServerManager.getCloudServerMssbTerminal(deviceId);
    }

    @Override
    public List<CloudServerNVProfile> getNVProfiles() {
        return cloudServerManager.getNVProfiles();
    }

    public void receiveIncomingCallForDevice(String deviceId, String callerNumber, int duration) {
        cloudServerManager.receiveIncomingCallForDevice(deviceId, callerNumber, duration);
    }

    public void receiveIncomingSMSForDevice(String deviceId, String senderNumber, String message) {
        cloudServerManager.receiveIncomingSMSForDevice(deviceId, senderNumber, message);
    }

}
