/*
 * Reports which sim cards are assigned to the command's device. It reads them from the shared
 * CloudServerCache or, by default, asks CloudServerController for every sim card of the device's
 * remote agent. The sim names go into the status values, and execute ends by writing one log line
 * and a pass or fail status.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.commands.BaseCommand;

import java.util.List;

public class GetAssignedSimCards extends BaseCommand {

    /**
     * Picks the source of the list; the two-argument constructor leaves it false, so the
     * controller is queried directly.
     */
    private boolean useCache;

	public GetAssignedSimCards(CommandStatus st, int commandId) {
        this(st ,commandId, false);
	}

    public GetAssignedSimCards(CommandStatus st, int commandId, boolean useCache) {
        super(st, commandId);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String deviceUdid = getDeviceSerialNumber();
        boolean s;
        String message;
        List<CloudServerSim> assignSimCards;

        if (useCache) {
            assignSimCards = CloudServerCache.CACHE.getDeviceAllAssignsSimCards(deviceUdid);
        } else {
            String agentName = DeviceUtils.getRemoteHost(deviceUdid);
            if (agentName != null) {
                assignSimCards = CloudServerController.CONTROLLER.getAllSimCardForAgent(agentName);
            } else {
                // A device with no remote host has no agent to ask, and the check below reports
                // that as a failure.
                assignSimCards = null;
            }
        }

        if (assignSimCards != null) {
			s = true;
            getSt().setValues(DeviceUtils.getSimNames(assignSimCards));
            // An empty list still counts as success; only the message differs.
            if (assignSimCards.size() > 0) {
				message = "Assign sim cards for device: " + getDeviceName() + ": {" + DeviceUtils.joinSimNames(assignSimCards) + "}";
            } else {
				message = "There are no potential sim cards for device " + getDeviceName();
			}
		} else {
			s = false;
			message = "Failed to retrieve assign sim cards for device: " + getDeviceName();
		}
        state.setLogLineOnce(message);
        state.setStatus(s);
    }
}
