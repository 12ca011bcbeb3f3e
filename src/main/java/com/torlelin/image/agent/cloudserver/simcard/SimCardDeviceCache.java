/*
 * Caches which SIM cards each cloud agent holds and which SIMs each MSSB device can use.
 * refreshAgentSimCards rebuilds the agent map from the remote agent addresses in CloudServerCache,
 * fetching each agent's SIM list from the controller. pollCloudServerDevicesSimCardInfo then walks
 * that map, asks for each agent's terminals and stores one SimCardDevice per terminal, keyed by
 * device UDID. The refresh must run first, since the poll only visits agents already in the map.
 * Public lookups read both maps under a shared read-write lock and answer null on a miss or
 * exception instead of throwing.
 */
package com.torlelin.image.agent.cloudserver.simcard;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import static com.torlelin.image.agent.cloudserver.CloudServerController.CONTROLLER;

class SimCardDeviceCache {
    private static final Logger _log = Logger.getLogger(SimCardDeviceCache.class);
    /**
     * Selects terminals that report themselves unavailable; their SIM ids are withheld from the
     * usable list.
     */
    private static final Predicate<CloudServerMssbTerminal> unavailableFilter = mssbTerminal -> !mssbTerminal.isAvailable();
    private ReadWriteLock lock;

    /**
     * Keyed by agent name; refreshAgentSimCards replaces it as a whole and never edits it in
     * place.
     */
    private Map<String, AgentInfo> agentDevices;
    /**
     * Keyed by device UDID; the poll adds or overwrites entries, and nothing in this class removes
     * them.
     */
    private Map<String, SimCardDevice> simCardDevices;

    public SimCardDeviceCache() {
        agentDevices = new HashMap<>();
        simCardDevices = new ConcurrentHashMap<>();
        lock = new ReentrantReadWriteLock();
    }

    public void pollCloudServerDevicesSimCardInfo() {
        Stream<AgentInfo> stream = agentDevices.values().stream();
        // Above two agents the stream is switched to parallel, so refreshAgentDevices may run on
        // several threads at once; their puts go to a ConcurrentHashMap under the write lock.
        if (agentDevices.size() > 2)
            stream.parallel();
        stream.forEach(this::refreshAgentDevices);
    }

    private void refreshAgentDevices(AgentInfo agentInfo) {
        // When the controller is not connected the terminal list is empty, so this agent
        // contributes no devices this round.
        List<CloudServerMssbTerminal> terminals = getConnectedTerminals(agentInfo.getAgentName());
        List<CloudServerSim> simListOfDevice = getAvailableSimCards(agentInfo, terminals);
        terminals.forEach(mssbTerminal -> addSimCardDevice(mssbTerminal, simListOfDevice, agentInfo.getAgentName()));
    }

    private List<CloudServerMssbTerminal> getConnectedTerminals(String agentIp) {
        return CONTROLLER.isConnectedToCloudServer()
                ? CONTROLLER.getCloudServerMssbTerminal(agentIp)
                : new ArrayList<>();
    }

    private List<CloudServerSim> getAvailableSimCards(AgentInfo agentInfo, List<CloudServerMssbTerminal> terminals) {
        // Example: an agent holds SIMs 1, 2 and 3, and an unavailable terminal reports SIM 2, so
        // every terminal of that agent is offered 1 and 3. SIMs on available terminals stay in the
        // list.
        Set<Long> unavailableSimCardId = terminals.stream()
                .filter(unavailableFilter)
                .map(CloudServerMssbTerminal::getSimCardId)
                .collect(Collectors.toSet());

        return agentInfo.getSims()
                .values()
                .stream()
                .filter(simNotIn(unavailableSimCardId))
                .collect(Collectors.toList());
    }

    private void addSimCardDevice(CloudServerMssbTerminal mssbTerminal, List<CloudServerSim> simListOfDevice, String agentIp) {
        SimCardDevice simCardDevice = new SimCardDevice(mssbTerminal.getDeviceUdid(), agentIp, simListOfDevice);

        // A SIM id of -1 leaves the device without an assigned SIM. Any other id is resolved
        // against the agent's SIM list, giving null if that lookup throws.
        if (mssbTerminal.getSimCardId() != -1)
            simCardDevice.setSim(getSimCard(agentIp, mssbTerminal.getSimCardId()));

        try {
            // getSimCard has already taken and released the read lock before this write lock is
            // requested, so the two never nest.
            lock.writeLock().lock();
            simCardDevices.put(simCardDevice.getDeviceID(), simCardDevice);
        } catch (Exception e) {
            _log.error("Failed to add cloud server SimCard device");
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Predicate<CloudServerSim> simNotIn(Set<Long> unavailableSimCardId) {
        return sim -> !unavailableSimCardId.contains(sim.getId());
    }

    private CloudServerSim getSimCard(String agentIp, Long simCardId) {
        try {
            lock.readLock().lock();
            // An unknown agent makes get return null and this call throw, which is logged and
            // answered with null.
            return agentDevices.get(agentIp).findSimById(simCardId);
        } catch (Exception ex) {
            _log.error("Failed to retrieve SimCard card");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public CloudServerSim getDeviceSimCard(String deviceID) {
        try {
            // An unknown UDID makes getSimCardDevice return null; the resulting exception is
            // swallowed and null returned.
            return getSimCardDevice(deviceID).getSim();
        } catch (Exception e) {
            return null;
        }
    }

    public SimCardDevice getSimCardDevice(String udid) {
        try {
            lock.readLock().lock();
            return simCardDevices.get(udid);
        } catch (Exception e) {
            _log.error("Failed to get cloudServerSimCardDevice");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    private Set<String> getCloudAgentIps() {
        try {
            lock.readLock().lock();
            // Keeps only addresses containing a colon and cuts them at the first one, so host:port
            // gives host, and two ports on the same host collapse into one agent.
            return CloudServerCache.CACHE.getCloudServeRemoteAgentsIPs()
                    .stream()
                    .filter(ip -> ip.contains(":"))
                    .map(s -> s.split(":")[0])
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            _log.error("failed to retrieve cloud agents ip");
            return new HashSet<>();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void refreshAgentSimCards() {
        Set<String> ips = getCloudAgentIps();

        try {
            lock.writeLock().lock();
            Stream<String> stream = ips.stream();
            if (ips.size() > 2)
                stream.parallel();

            // The map is built first and assigned only on success, so if toMap meets a duplicate
            // agent name and throws, the previous map stays in place.
            agentDevices = stream.map(this::createAgent)
                    .collect(toAgentMap());
        } catch (Exception e) {
            _log.error("failed to poll cloud server agents SimCard");
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<CloudServerSim> getDeviceAllAssignsSimCards(String udid) {
        try {
            lock.readLock().lock();
            // Both maps are needed here: the device gives its agent, and that agent's getSimList
            // supplies the answer, rather than the filtered list stored on the device.
            String agentIp = simCardDevices.get(udid).getAgentName();
            return agentDevices.get(agentIp).getSimList();
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<CloudServerSim> getDeviceSimCardsReadyToUse(String udid) {
        try {
            lock.readLock().lock();
            // Returns null when the UDID has no device; otherwise the list comes from the
            // SimCardDevice built during the last poll.
            return simCardDevices.get(udid).getSimCards();
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public CloudServerSim getSimCardFromDeviceAgent(String deviceId, String iccid) {
        try {
            lock.readLock().lock();
            String agentIp = simCardDevices.get(deviceId).getAgentName();
            // Resolves the SIM by iccid only within the device's own agent; a missing device or
            // agent gives null.
            return agentDevices.get(agentIp).findSimByName(iccid);
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    private Collector<AgentInfo, ?, Map<String, AgentInfo>> toAgentMap() {
        return Collectors.toMap(AgentInfo::getAgentName, agentInfo -> agentInfo);
    }

    private AgentInfo createAgent(String agentIp) {
        // Runs once per address in refreshAgentSimCards, calling the controller each time, and
        // gives an empty SIM list when not connected.
        return new AgentInfo(agentIp, getSimCardsForAgent(agentIp));
    }

    private List<CloudServerSim> getSimCardsForAgent(String ip) {
        return CONTROLLER.isConnectedToCloudServer()
                ? CONTROLLER.getAllSimCardForAgent(ip)
                : new ArrayList<>();
    }
}
