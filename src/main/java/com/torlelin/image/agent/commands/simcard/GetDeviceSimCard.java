/*
 * Finds the sim card the command's device holds and puts its name in the status text, or an empty
 * text when none is found. The lookup goes through the shared cache or through findDeviceSimCard,
 * which LoadSimCard and UnloadSimCard also reuse to learn the device's current card.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.commands.BaseCommand;

public class GetDeviceSimCard extends BaseCommand {

    private boolean useCache;

    public GetDeviceSimCard(CommandStatus st, int commandId) {
        this(st, commandId, false);
    }

    public GetDeviceSimCard(CommandStatus st, int commandId, boolean useCache) {
        super(st, commandId);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String log;
        boolean status;

        try {
            String deviceUdid = getDeviceSerialNumber();
            CloudServerSim simCard;
            if (useCache) {
                simCard = CloudServerCache.CACHE.getDeviceSimCard(deviceUdid);
            } else {
                String host = DeviceUtils.getRemoteHost(deviceUdid);
                if (host != null) {
                    simCard = findDeviceSimCard(deviceUdid, host);
                } else {
                    simCard = null;
                }
            }

            // A device without a sim card is still a success; only an exception thrown by the
            // lookups marks the command as failed.
            if (simCard != null) {
                getSt().setText(simCard.getName());
                log = "Device: " + getDeviceName() + " Sim Card name: " + simCard.getName();
            } else {
                getSt().setText("");
                log = "No Sim Card assigned for this device: " + getDeviceName();
            }

			status = true;
		} catch (Exception e) {
            log = "Error: Failed to retrieve sim card for device: " + getDeviceName();
            status = false;
        }

        state.setLogLineOnce(log);
        state.setStatus(status);
    }

	/**
	 * Makes two queries on the agent. Its terminals give the sim card id of the first terminal
	 * whose device UDID matches, and that id is then looked up among the agent's sim cards. For
	 * example, a terminal for the device holding id 7 returns the sim with id 7, or null if the
	 * agent lists no such sim.
	 */
	protected static CloudServerSim findDeviceSimCard(String deviceUdid, String agentName) {
		CloudServerSim simCard = null;
		long simCardId = CloudServerController.CONTROLLER.getCloudServerMssbTerminal(agentName).stream()
                .filter(terminal -> terminal.getDeviceUdid().equals(deviceUdid))
                .map(CloudServerMssbTerminal::getSimCardId)
                .findFirst()
                .orElse(-1L);
		// -1 is the marker set above when no terminal belongs to the device, so the second query
		// is skipped.
		if (simCardId != -1) {
            simCard = CloudServerController.CONTROLLER.getAllSimCardForAgent(agentName).stream()
                    .filter(sim -> sim.getId() == simCardId)
                    .findFirst()
                    .orElse(null);
        }
        return simCard;
	}

}
