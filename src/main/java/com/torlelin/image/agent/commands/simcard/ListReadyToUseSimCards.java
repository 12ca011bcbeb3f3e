/*
 * Lists the sim cards the command's device could use and stores their names as the status values.
 * The list comes from the cache or is computed by getReadyToUseSimCards from the device's remote
 * agent. A null list, when the device has no remote host, fails the command, while an empty list
 * succeeds with a no-available message. LoadSimCard reuses getReadyToUseSimCards to check a
 * requested card before loading it.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.commands.BaseCommand;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ListReadyToUseSimCards extends BaseCommand {

    private boolean useCache;

    public ListReadyToUseSimCards(CommandStatus st, int commandId) {
        this(st, commandId, false);
    }

    public ListReadyToUseSimCards(CommandStatus st, int commandId, boolean useCache) {
        super(st, commandId);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String log;
        boolean status;
        String deviceUdid = getDeviceSerialNumber();
        List<CloudServerSim> availableSimCards;
        if (useCache) {
            availableSimCards = CloudServerCache.CACHE.getDeviceSimCardsReadyToUse(deviceUdid);
        } else {
            String host = DeviceUtils.getRemoteHost(deviceUdid);
            if (host != null) {
                availableSimCards = getReadyToUseSimCards(host);
            } else {
                availableSimCards = null;
            }
        }

        if (availableSimCards != null) {
			status = true;
            getSt().setValues(DeviceUtils.getSimNames(availableSimCards));
			if (availableSimCards.size() > 0) {
				log = "All ready to use sim cards for device: " + getDeviceName() + " are: {" + DeviceUtils.joinSimNames(availableSimCards) + "}";
            } else {
				log = "There are no available sim cards for device " + getDeviceName();
			}
		} else {
			status = false;
			log = "Failed to retrieve available sim cards for device: " + getDeviceName();
		}
        state.setLogLineOnce(log);
        state.setStatus(status);
    }

    // Sim cards of the agent that are not held by an unavailable terminal
    protected static List<CloudServerSim> getReadyToUseSimCards(String host) {
        // Collectors.toMap throws IllegalStateException if two sim cards share an id.
        Map<Long, CloudServerSim> simCardsById = CloudServerController.CONTROLLER.getAllSimCardForAgent(host).stream()
                .collect(Collectors.toMap(CloudServerSim::getId, sim -> sim));
        // Collects the ids held by terminals flagged unavailable; a sim card held by no terminal,
        // or by an available one, stays ready.
        Set<Long> notAvailableSimCardIds = CloudServerController.CONTROLLER.getCloudServerMssbTerminal(host).stream()
                .filter(terminal -> !terminal.isAvailable())
                .map(CloudServerMssbTerminal::getSimCardId)
                .collect(Collectors.toSet());
        // For example, sims 1, 2 and 3 with an unavailable terminal on 2 give sims 1 and 3. The
        // result follows the map's iteration order, not the agent's list order.
        if (!simCardsById.isEmpty()) {
            return simCardsById.entrySet().stream()
                    .filter(entry -> !notAvailableSimCardIds.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
        // When the agent has no sim cards the result is Collections.emptyList, which is immutable.
        return Collections.emptyList();
    }
}
