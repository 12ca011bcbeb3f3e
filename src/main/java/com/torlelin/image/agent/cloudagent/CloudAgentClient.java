/*
 * Wraps the management service of one remote cloud agent. The constructor settles the username and
 * the local host name, then probes the agent's version, and the feature checks below read the
 * parsed parts of that version. The username comes from the user.name system property unless the
 * cloud server manager has an active server key. Device ownership calls send this client's
 * username and host name with each device, so ownership matches only for the same user on the same
 * machine. refreshConnection can be called again at any time to re-probe the agent and update the
 * connected flag and version.
 */
package com.torlelin.image.agent.cloudagent;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.CloudApiOpReasoning;
import com.torlelin.cloudagent.api.CloudDeviceInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class CloudAgentClient {
    static Logger _log = org.apache.log4j.Logger.getLogger(CloudAgentClient.class);

    private AgentManagementService agentService;    
    private String username;
    private String hostname;
    private String remoteAddress;
    private int remotePort;
    private boolean connected;
    private boolean secured;    
    /**
     * Shared placeholder with no service: refreshConnection leaves it disconnected, and checks on
     * versionParts see null. Building it still reads the server key and the local host name when
     * the class loads.
     */
    public static final CloudAgentClient DISCONNECTED = new CloudAgentClient(null, null,0, false);

    private String versionString;
    /**
     * Numeric dot-separated parts of versionString, e.g. 9.5.1 becomes {9, 5, 1}; null until a
     * version has been parsed.
     */
    private int[] versionParts;
    private AgentInfo agentInfo;

    public CloudAgentClient(AgentManagementService agentService, String remoteAddress, int remotePort,
            boolean secured) {
        this.agentService = agentService;
        this.username = System.getProperty("user.name");
        this.secured = secured;

        // A non-empty key must have at least three colon-separated parts, and the third becomes
        // the username, e.g. a:b:alice gives alice.
        String k = CloudServerManager.getInstance().getActiveServerKey();
        if (k != null && !k.isEmpty()) {
            this.username = k.split(":")[2];
        }
        
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        
        // Set to true first, so the probe below sees no change from disconnected and does not log
        // the connect message on construction.
        this.connected = true;
        refreshConnection();
        // An unknown local host ends construction with IllegalStateException.
        try {
            this.hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("could not retrieve hostname for local machine");
        }
    }

    public boolean isSecured() {
        return secured;
    }

    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Integer.parseInt throws on a non-numeric part. The array is already replaced by then, so it
     * keeps the parts read so far and zeros after them, e.g. 8.x leaves {8, 0}.
     */
    private void parseVersion() {
        if (versionString != null) {
            String [] parts = versionString.split("\\.");
            versionParts = new int[parts.length];
            for (int i = 0; i < parts.length; i += 1) {
                String part = parts[i];
                versionParts[i] = Integer.parseInt(part);
            }
        }
    }
    
    /**
     * Returns the new state. Any exception from the version call or the parse leaves connected
     * false, and versionString may already hold the newly fetched text. The info line is logged
     * only on a change from disconnected to connected.
     */
    public boolean refreshConnection() {
        boolean oldConnected = connected;
        connected = false;
        if (agentService != null) {
            try {
                versionString = agentService.getVersion();
                parseVersion();
                connected = true;
                if (connected != oldConnected) {
                    _log.info("Agent at " + getRemoteAddress() + " is connected, version: " + versionString);
                }
            } catch (Exception e) {
                // nothing to do, already disconnected
            }
        }
        return connected;
    }

    @Deprecated
    public boolean isReachable(String s) {
        return false;
    }

    /**
     * Both the owner username and the owner host must equal this client's values.
     */
    public boolean isOwnedByThisAgent(CloudDeviceInfo device) {
        return username.equals(device.getOwnerUsername()) && hostname.equals(device.getOwnerHost());
    }

    public void addDeviceOwnership(DeviceInfo device) {
        CloudDeviceInfo cloudDeviceInfo = toDeviceInfo(device);
        agentService.addDeviceOwnership(cloudDeviceInfo);
    }

    /**
     * Removes by device id and then adds again, so the agent's record carries this client's
     * current username and host name.
     */
    public void updateDeviceOwnership(DeviceInfo device) {
        CloudDeviceInfo cloudDeviceInfo = toDeviceInfo(device);
        agentService.removeDeviceOwnership(cloudDeviceInfo.getDeviceId());
        agentService.addDeviceOwnership(cloudDeviceInfo);

    }

    private CloudDeviceInfo toDeviceInfo(DeviceInfo device) {
        // The device type's enum name, serial number, this client's username and host name, and
        // the device name, in that order.
        return new CloudDeviceInfo(device.getDeviceType().name(), device.getSerialNumber(), username, hostname,
                device.getName());
    }

    public void removeDeviceOwnership(DeviceInfo device) {
        CloudDeviceInfo cloudDeviceInfo = toDeviceInfo(device);
        agentService.removeDeviceOwnership(cloudDeviceInfo.getDeviceId());
    }

    @Deprecated
    public void releaseResources() {
    }

    public String getAgentVersion() {
        return versionString;
    }

    /**
     * Reads the major part only, so 7.9 is before 8.0 and 8.0 is not.
     */
    public boolean isVersionBefore8_0() {
        return versionParts != null && versionParts[0] < 8;         
    }
    
    public boolean isVersionAbove8_0() {
        // True from 8.1 on, e.g. 8.0 is false and 8.1 is true. A one-part version with major 8
        // reads index 1 and needs at least two parts.
        return versionParts != null && (versionParts[0] > 8 || (versionParts[0] == 8 && versionParts[1] > 0));         
    }
    
    public boolean isIosImageCachingSupported() {
        // The studio property gates first; after it, agents from 8.6 qualify, e.g. 8.5 is false
        // and 8.6 is true.
        if (!StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.ENABLE_IOS_IMAGES_CACHING_ALGORITHM)) {
            return false;
        }
        return versionParts != null && (versionParts[0] > 8 || (versionParts[0] == 8 && versionParts[1] > 5));
    }

    public boolean isVersionAtLeast9_5() {
        return versionParts != null && (versionParts[0] > 9 || (versionParts[0] == 9 && versionParts[1] >= 5));
    }
    
    public boolean isVersionAtLeast9_6() {
        return versionParts != null && (versionParts[0] > 9 || (versionParts[0] == 9 && versionParts[1] >= 6));
    }

    public boolean isVersionAtLeast(final int requiredMajor, final int requiredMinor) {
        // Guards both null and single-part versions, logs a warning and answers false rather than
        // read a missing minor.
        if (null == versionParts || versionParts.length < 2) {
            _log.warn("Cloud Agent version is unknown.");
            return false;
        }
        
        final int major = versionParts[0];
        final int minor = versionParts[1];
        // E.g. 9.4 against 9.5 gives false, while 10.0 against 9.5 gives true through the major
        // alone.
        return major > requiredMajor || (major == requiredMajor && minor >= requiredMinor);
    }
    
    public boolean isVersionAbove9_8() {
        return versionParts != null && (versionParts[0] > 9 || (versionParts[0] == 9 && versionParts[1] > 8));
    }

    public boolean isVersionAbove10() {
        // The second branch tests major above 9 with minor above 3, so 10.3 gives false, 10.4
        // gives true and 11.0 gives true.
        return versionParts != null && (versionParts[0] > 10 || (versionParts[0] > 9 && versionParts[1] > 3));
    }
    
    public boolean isValeriaEnabledOnAgent(String handset, String host) {
        // Only agents from 8.9 are asked. Each call opens its own iOS service client with a
        // timeout value of 30000 and closes it in the finally block even when the check throws.
        boolean supportedByAgent = versionParts != null && (versionParts[0] > 8 || (versionParts[0] == 8 && versionParts[1] > 8));
        boolean valeriaSupported = false;
        
        if (supportedByAgent) {
            IosDevicesService iosService = null;
            try {
                iosService = AgentManagementClientFactory.createIosService(this.remoteAddress, this.remotePort, 30000, this.secured);
                valeriaSupported = iosService.isValeriaEnabled(handset, host, CloudApiOpReasoning.createSTA90());
            } catch (Exception e) {
                // Any failure, including connecting, counts as not enabled.
                _log.warn("Cannot check is Valeria enabled flag on Cloud Agent", e);
                valeriaSupported = false;
            } finally {
               if (iosService != null) {
                   AgentManagementClientFactory.closeClient(iosService);
               }
            }
        }
        return supportedByAgent && valeriaSupported;
    }

    /** The fast screen provider is the agent's Valeria; the second argument goes on as the host. */
    public boolean supportsFastScreen(String serialNumber, String version) {
        return isValeriaEnabledOnAgent(serialNumber, version);
    }

    /** Agents from 9.5 choose among screen providers. */
    public boolean supportsScreenProviders() {
        return isVersionAtLeast9_5();
    }

    public boolean supportsStreamingScreenshots() {
        return isVersionAtLeast9_6();
    }

    /** Sliced images are the iOS image caching of agents from 8.6. */
    public boolean supportsSlicedImages() {
        return isIosImageCachingSupported();
    }

    /** Agents up to 9.8 cannot read the screen size themselves; a null size leaves it to later ones. */
    public boolean requiresScreenSize() {
        return !isVersionAbove9_8();
    }

    /**
     * What the agent tells of itself. The agent API here answers only its version, so none is held
     * and callers take the path for an unknown agent.
     */
    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    /** The agent's description; osType 1 is the agent host type that serves the fast screen provider. */
    public static class AgentInfo {
        private final int osType;

        public AgentInfo(int osType) {
            this.osType = osType;
        }

        public int getOSType() {
            return osType;
        }
    }

    public AgentManagementService getAgentManagementService() {
        return agentService;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
    
    public int getRemotePort(){
        return remotePort;
    }

    public int openTunnel(String deviceId, String localAddr, int localPort) {
        // Passes this client's username and host name together with the device and the local
        // address and port, and returns the service's int unchanged.
        return agentService.openTunnel(username, hostname, deviceId, localAddr, localPort);
    }

    public void close() {
        // Closes only the service client; connected keeps its last value.
        if (agentService != null) {
            AgentManagementClientFactory.closeClient(agentService);
        }
    }

    public boolean isVersionAbove10_1() {
        // True from 10.2 on, e.g. 10.1 is false and 10.2 is true.
        return versionParts != null && (versionParts[0] > 10 || (versionParts[0] == 10 && versionParts[1] > 1));
    }
    
    public boolean isVersionAtLeast11() {
        // Any major above 10, whatever the minor.
        return versionParts != null && versionParts[0] > 10;
    }
    
}
