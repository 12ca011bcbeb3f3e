/*
 * Caches the cloud server's view of remote devices: entries and raw infos keyed by device id, the
 * ids whose admin release time changed, a count of online devices and per-agent latencies. The
 * loading constructor builds all of these from one set of device infos in a fixed order, and
 * updateDevice later changes single devices. Latency is measured by timing a version call to each
 * agent, and a poll starts from an empty latency map. SIM card queries go to a SimCardDeviceCache,
 * which exists only when the cache is built with isTestMate set; otherwise those queries return
 * null.
 */
package com.torlelin.image.agent.cloudserver.simcard;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.config.ProductConfig;
import com.torlelin.utils.MessageBundle;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CloudCacheDevicesInfo {

    /**
     * Number of entries whose status contains the localized online text; set during loading and
     * not changed by updateDevice.
     */
    private int onlineRemoteCount = 0;
    private Map<String, CloudDeviceEntry> remoteDevices;
    /**
     * Ids whose new admin release time differs from the one in the previously cached info.
     */
    private Set<String> releasedDeviceIds;
    private Map<String, CloudServerDeviceInfo> deviceInfos;
    /**
     * Agent name mapped to the estimated one-way latency in milliseconds.
     */
    private Map<String, Integer> agentLatencies;
    private SimCardDeviceCache simCardCache = null;

    /**
     * Gives empty collections; only the loading constructor fills them.
     */
    public CloudCacheDevicesInfo( boolean isTestMate ) {
        remoteDevices = new HashMap<>();
        releasedDeviceIds = new HashSet<>();
        agentLatencies = new HashMap<>();
        deviceInfos = new HashMap<>();
        simCardCache = isTestMate ? new SimCardDeviceCache() : null;
    }

    public CloudCacheDevicesInfo( Set<CloudServerDeviceInfo> deviceInfos, String serverAddress, boolean isFromPoll, boolean isTestMate ) {
        this( isTestMate );
        loadDevices( deviceInfos, serverAddress, isFromPoll );
    }

    private void loadDevices( Set<CloudServerDeviceInfo> deviceInfos, String serverAddress, boolean isFromPoll ) {
        // in mac grid mode a single device is marked as having no owner host
        if ( ProductConfig.macGridMode ) {
            if ( deviceInfos != null && deviceInfos.size() == 1 ) {
                // Changes the caller's info object before indexing, and only when exactly one
                // device is given.
                deviceInfos.iterator().next().setOwnerHost( "NO_HOST" );
            }
        }

        Map<String, CloudServerDeviceInfo> deviceInfoMap = DeviceUtils.indexDevicesById( deviceInfos );
        Map<String, CloudDeviceEntry> remoteDevices = DeviceUtils.toDeviceMap( deviceInfos, serverAddress );
        // When not polling, measureAgentLatencies writes into the current latency map itself, so
        // newly measured agents are kept even though setAgentLatencies is skipped.
        Map<String, Integer> latencies = measureAgentLatencies( remoteDevices.values(), isFromPoll );

        setRemoteDevices( remoteDevices );
        // Must run before setDeviceInfos, because the release check compares the new infos with
        // the old deviceInfos field; on a new instance that field is empty, so nothing counts as
        // released.
        updateReleasedDevices( deviceInfoMap );
        setDeviceInfos( deviceInfoMap );
        // Runs after setRemoteDevices because the count reads the remote device map.
        setOnlineRemoteCount( countOnlineRemoteDevices() );

        //poll should always update latencies
        if ( isFromPoll ) {
            setAgentLatencies( latencies );
        }
    }


    public Map<String, CloudServerDeviceInfo> getDeviceInfos() {
        return deviceInfos;
    }

    public void setDeviceInfos( Map<String, CloudServerDeviceInfo> deviceInfos ) {
        this.deviceInfos = deviceInfos;
    }

    /**
     * Replaces the whole released set rather than adding to it.
     */
    public void updateReleasedDevices( Map<String, CloudServerDeviceInfo> newDeviceInfos ) {
        releasedDeviceIds = newDeviceInfos.entrySet().stream()
                .filter( releasedFilter() )
                .map( Map.Entry::getKey )
                .collect( Collectors.toSet() );
    }

    public List<CloudDeviceEntry> getCloudServerRemoteDevices() {
        // A copy, so callers can change or sort it without touching the cache.
        return new ArrayList<>( remoteDevices.values() );
    }

    public void setRemoteDevices( Map<String, CloudDeviceEntry> remoteDevices ) {
        this.remoteDevices = remoteDevices;
    }

    private Predicate<Map.Entry<String, CloudServerDeviceInfo>> releasedFilter() {
        // For example, an old release time T1 and a new T2 mark the device released; equal times,
        // or no old entry for the id, do not.
        return tempDeviceInfo -> hasAdminReleaseTime( tempDeviceInfo.getKey(), tempDeviceInfo.getValue() )
                && isAdminReleaseTimeChanged( tempDeviceInfo.getKey(), tempDeviceInfo.getValue() );
    }

    private boolean isAdminReleaseTimeChanged( String deviceId, CloudServerDeviceInfo deviceInfo ) {
        // hasAdminReleaseTime must pass first, so the new time is non-null and an old entry
        // exists; an old time of null counts as changed.
        return !( deviceInfo.getAdminReleaseTime().equals( deviceInfos.get( deviceId ).getAdminReleaseTime() ) );
    }

    private boolean hasAdminReleaseTime( String deviceId, CloudServerDeviceInfo deviceInfo ) {
        return deviceInfo != null
                && deviceInfos.get( deviceId ) != null
                && deviceInfo.getAdminReleaseTime() != null;
    }

    public int getOnlineRemoteCount() {
        return this.onlineRemoteCount;
    }

    public void setOnlineRemoteCount( int onlineRemoteCount ) {
        this.onlineRemoteCount = onlineRemoteCount;
    }

    public Map<String, Integer> getAgentLatencies() {
        return agentLatencies;
    }

    public void setAgentLatencies( Map<String, Integer> agentLatencies ) {
        this.agentLatencies = agentLatencies;
    }

    public boolean isDeviceReleasedByAdmin( String deviceId ) {
        // The null check keeps this false before any released set is assigned.
        return releasedDeviceIds != null && releasedDeviceIds.contains( deviceId );
    }

    private void sortDevices( List<CloudDeviceEntry> devices ) {
        Collections.sort( devices, this::compareDevices );
    }

    void updateDevice( CloudDeviceEntry deviceEntry, CloudServerDeviceInfo device ) {
        String deviceUuid = device.getDeviceId();
        // The entry is stored even for offline devices; only the raw info is dropped for them.
        remoteDevices.put( deviceUuid, deviceEntry );
        // Case-insensitive, so "OFFLINE" also removes the info.
        if ( "offline".equalsIgnoreCase( device.getDeviceStatus() ) ) {
            deviceInfos.remove( deviceUuid );
        } else {
            deviceInfos.put( deviceUuid, device );
        }

        if ( hasAdminReleaseTime( deviceUuid, device ) && isAdminReleaseTimeChanged( deviceUuid, device ) ) {
            releasedDeviceIds.add( deviceUuid );
        } else {
            releasedDeviceIds.remove( deviceUuid );
        }
    }

    public CloudDeviceEntry getRemoteDevice( String deviceId ) {
        return remoteDevices.get( deviceId );
    }

    public Set<String> getCloudServeRemoteAgentsIPs() {
        // A new set copied from the latency map's keys, so changing it does not affect the cache.
        return agentLatencies.keySet().stream().collect( Collectors.toSet() );
    }

    public void pollCloudServerDevicesSimCardInfo() {
        // The SIM methods below do nothing or return null when the cache was built without
        // isTestMate.
        if ( simCardCache != null ) simCardCache.pollCloudServerDevicesSimCardInfo();
    }

    public void refreshAgentSimCards() {
        if ( simCardCache != null ) simCardCache.refreshAgentSimCards();
    }

    public CloudServerSim getDeviceSimCard( String deviceId ) {
        if ( simCardCache != null ) return simCardCache.getDeviceSimCard( deviceId );
        return null;
    }

    public List<CloudServerSim> getDeviceAllAssignsSimCards( String deviceId ) {
        if ( simCardCache != null ) {
            return simCardCache.getDeviceAllAssignsSimCards( deviceId );
        }
        return null;
    }

    public List<CloudServerSim> getDeviceSimCardsReadyToUse( String deviceId ) {
        if ( simCardCache != null ) {
            return simCardCache.getDeviceSimCardsReadyToUse( deviceId );
        }
        return null;
    }

    public CloudServerSim getSimCardFromDeviceAgent( String deviceId, String simCardName ) {
        if ( simCardCache != null ) {
            return simCardCache.getSimCardFromDeviceAgent( deviceId, simCardName );
        }
        return null;
    }

    private int countOnlineRemoteDevices() {
        List<CloudDeviceEntry> list = getCloudServerRemoteDevices();
        if ( list == null ) return 0;
        return (int) list.stream().filter( this::isOnline ).count();
    }

    private boolean isOnline( CloudDeviceEntry device ) {
        // A device counts as online when its status contains the localized text for the key
        // remoteDevice.Online.status.
        return device.getDeviceStatus().contains( MessageBundle.getString( "remoteDevice.Online.status" ) );
    }

    /**
     * Orders devices owned by this host and the current user first, sorted by display name
     * ignoring case. If the host name lookup fails, the stack trace is printed and both devices
     * are treated as not local.
     */
    private int compareDevices( CloudDeviceEntry first, CloudDeviceEntry second ) {
        boolean firstIsLocalHostDevice = false;
        boolean secondIsLocalHostDevice = false;

        try {
            String localHost = InetAddress.getLocalHost().getHostName();
            firstIsLocalHostDevice = isOwnedByLocalHost( first, localHost );
            secondIsLocalHostDevice = isOwnedByLocalHost( second, localHost );
        } catch ( UnknownHostException e ) {
            e.printStackTrace();
        }
        if ( firstIsLocalHostDevice && secondIsLocalHostDevice ) {
            // both are local devices
            return getDisplayName( first ).compareToIgnoreCase( getDisplayName( second ) );
        } else if ( firstIsLocalHostDevice ) {
            // first is local - but second is not
            return -1;
        } else if ( secondIsLocalHostDevice ) {
            // second is local - but first is not
            return 1;
        } else {
            // none of them are local
            return compareByOwnerUsername( first, second );
        }
    }

    /**
     * Devices without an owner username sort before devices with one; two devices alike in this
     * respect are ordered by display name, ignoring case.
     */
    private int compareByOwnerUsername( CloudDeviceEntry dev1, CloudDeviceEntry dev2 ) {
        boolean dev1HasOwnerUsername = getOwnerUsername( dev1 ) != null;
        boolean dev2HasOwnerUsername = getOwnerUsername( dev2 ) != null;

        if ( ( !dev1HasOwnerUsername && !dev2HasOwnerUsername ) || ( dev1HasOwnerUsername && dev2HasOwnerUsername ) ) {
            return getDisplayName( dev1 ).compareToIgnoreCase( getDisplayName( dev2 ) );
        } else if ( dev1HasOwnerUsername ) {
            return 1;
        } else {
            return -1;
        }
    }


    private boolean isOwnedByLocalHost( CloudDeviceEntry device, String localHost ) {
        boolean ret;
        try {
            // Any missing piece, whether owner host, owner username or the cached user info,
            // raises NullPointerException and makes the result false.
            ret = getOwnerHost( device ).equals( localHost )
                    && getOwnerUsername( device ).equals( CloudServerCache.CACHE.getCloudServerUserInfo().getUsername() );
        } catch ( NullPointerException npe ) {
            ret = false;
        }
        return ret;
    }

    private String getOwnerUsername( CloudDeviceEntry device ) {
        return device.getServerInfo().getOwnerUsername();
    }

    private String getOwnerHost( CloudDeviceEntry device ) {
        return device.getServerInfo().getOwnerHost();
    }

    private String getDisplayName( CloudDeviceEntry device ) {
        String displayName = device.getDeviceName();
        // When the name is just the device id, the server-side description is shown instead.
        if ( displayName.equals( device.getDeviceId() ) ) {
            displayName = device.getServerInfo().getDescription();
        }
        return displayName;
    }


    public Map<String, Integer> measureAgentLatencies( Collection<CloudDeviceEntry> devices, boolean shouldReCalculate ) {
        // A recalculation starts from an empty map; otherwise the current field map is filled in
        // place and returned.
        Map<String, Integer> agentLatencies = shouldReCalculate ? new HashMap<>() : getAgentLatencies();
        HashSet<String> processedAgents = new HashSet<>();

        // The shared map makes each agent get measured once per call: the first non-offline device
        // of an agent times it, and later devices reuse the stored value.
        devices.forEach( device -> measureAgentLatency( device, agentLatencies, processedAgents ) );

        return agentLatencies;
    }

    private void measureAgentLatency( CloudDeviceEntry device, Map<String, Integer> agentLatencies, Set<String> processedAgents ) {
        if ( isNotOffline( device ) ) {
            // This call is outside the try, so an exception from it is not swallowed here.
            device.getDevice().applyServerInfo( device.getServerInfo(), processedAgents );
            try {
                String agentName = device.getAgentName();
                boolean isSSL = device.getServerInfo().isSecured();
                if ( agentLatencies.keySet().contains( agentName ) ) {
                    Integer ms = agentLatencies.get( agentName );
                    device.setSortRank( ms );
                } else {
                    // The agent is refreshed before the lookup, so the found client reflects the
                    // current SSL setting.
                    AgentRegistry.getInstance().refreshAgent( agentName, isSSL );
                    CloudAgentClient agent = AgentRegistry.getInstance().findAgent( agentName );
                    // With no agent found, no entry is stored and no rank is set, so the next
                    // device of the same agent tries again.
                    if ( agent != null ) {
                        long startTime = System.nanoTime();
                        agent.getAgentManagementService().getVersion();
                        // Half of the round trip of a version call is taken as latency; for
                        // example, 8,000,000 ns gives 4,000,000 ns and then 4 ms.
                        int roundTrip = (int) ( ( System.nanoTime() - startTime ) / 2 );
                        int ms = (int) TimeUnit.NANOSECONDS.toMillis( roundTrip );
                        agentLatencies.put( agentName, ms );
                        device.setSortRank( ms );
                        processedAgents.add( agentName );
                    }
                }
            } catch ( Exception ignored ) {
            }
        }
    }

    private boolean isNotOffline( CloudDeviceEntry device ) {
        // Compares against exactly "offline", case-sensitive.
        return !device.getServerInfo().getDeviceStatus().equals( "offline" );
    }
}
