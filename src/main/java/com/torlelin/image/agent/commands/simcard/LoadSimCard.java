/*
 * Loads a named sim card onto the command's device in fixed steps: resolve the device, find the
 * card by name on its agent, unload whatever card the device holds, confirm the card is ready to
 * use, then ask CloudServerController to load it. Each lookup goes through the shared cache or
 * through the static helpers in GetDeviceSimCard and ListReadyToUseSimCards, as useCache picks. A
 * failed step writes its log line, sets status false and returns; a successful load starts a
 * background cache refresh.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.List;

public class LoadSimCard extends BaseCommand {

    private String simCardName;
    private boolean useCache;

    public LoadSimCard(CommandStatus st, String simCardName, int commandId) {
        this(st, simCardName, commandId, false);
	}

    public LoadSimCard(CommandStatus st, String simCardName, int commandId, boolean useCache) {
        super(st, commandId);
        this.simCardName = simCardName;
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String log = "";
        boolean status;
        // Starts the log line empty, since later messages are built by appending to
        // state.getLogLine().
        state.setLogLineOnce("");
		String serialNumber = getDeviceSerialNumber();
        if (serialNumber == null) {
            state.setLogLineOnce("Error: Failed to find device");
            state.setStatus(false);
            return;
        }
        CloudServerSim sim;
        if (useCache) {
            sim = CloudServerCache.CACHE.getSimCardFromDeviceAgent(serialNumber, simCardName);
        } else {
            // Takes the first card on the agent whose name equals simCardName exactly.
            sim = CloudServerController.CONTROLLER.getAllSimCardForAgent(DeviceUtils.getRemoteHost(serialNumber)).stream()
                    .filter(simCard -> simCard.getName().equals(simCardName))
                    .findFirst().orElse(null);
        }
        if (sim == null) {
            log = "Error: Failed to load sim card to device: " + getDeviceName() + ", sim card " + simCardName + " not found.";
            state.setLogLineOnce(log);
            state.setStatus(false);
            return;
        }
        CloudServerSim previousSim;
        if (useCache) {
            previousSim = CloudServerCache.CACHE.getDeviceSimCard(serialNumber);
        } else {
            previousSim = GetDeviceSimCard.findDeviceSimCard(serialNumber, DeviceUtils.getRemoteHost(serialNumber));
        }
        // This also runs when previousSim is the requested card, so that card is unloaded and then
        // loaded again.
        if (!unloadPreviousSimCard(previousSim, serialNumber)) {
            log = "Failed to unload previous sim card: " + previousSim.getName() + " before loading sim card: " + simCardName;
            state.setLogLineOnce(log);
            state.setStatus(false);
            return;
        }
        List<CloudServerSim> availableSimCards;
        if (useCache) {
            availableSimCards = CloudServerCache.CACHE.getDeviceSimCardsReadyToUse(serialNumber);
        } else {
            availableSimCards = ListReadyToUseSimCards.getReadyToUseSimCards(DeviceUtils.getRemoteHost(serialNumber));
        }
        // Membership relies on CloudServerSim.equals. Prefixing the current log line keeps earlier
        // text, such as the unload message, ahead of this error.
        if (!availableSimCards.contains(sim)) {
            log = state.getLogLine() + "Error: sim card '" + simCardName + "' is not accessible sim card for device " + getDeviceName();
            state.setLogLineOnce(log);
            state.setStatus(false);
			return;
		}
        if (CloudServerController.CONTROLLER.loadSimToDevice(serialNumber, sim)) {
            log = state.getLogLine() + "Load sim card '" + simCardName + "' to device: " + getDeviceName() + " successful";
            status = true;
            // Only a successful load refreshes the cache, and the refresh runs on the TaskExecutor
            // so execute returns without waiting for it.
            refreshSimCardInfoAsync();
        } else {
            log = state.getLogLine() + "Error: failed to load sim card '" + simCardName + "' to device: " + getDeviceName();
            status = false;
		}
        state.setLogLineOnce(log);
        state.setStatus(status);
    }

    /**
     * Returns true when there is nothing to unload or the unload succeeds; on failure it also sets
     * status false itself before the caller does the same.
     */
    private boolean unloadPreviousSimCard(CloudServerSim previousSim, String serialNumber) {
        String log = "";
        if (previousSim != null) {
            if (CloudServerController.CONTROLLER.unloadSimFromDevice(serialNumber)) {
                log = "Unload sim card " + previousSim.getName() + " from device " + getDeviceName();
                state.setLogLineOnce(log);
				return true;
			} else {
                state.setStatus(false);
                log = "Error: failed to unload sim card from device: " + getDeviceName() + " before attempting to load sim card " + simCardName;
                state.setLogLineOnce(log);
				return false;
			}
		}
		return true;
	}

	private void refreshSimCardInfoAsync() {
		TaskExecutor.getInstance().submit("poll and update cloud server devices mssb thread", () ->
                CloudServerCache.CACHE.pollCloudServerDevicesSimCardInfo());
    }

}
