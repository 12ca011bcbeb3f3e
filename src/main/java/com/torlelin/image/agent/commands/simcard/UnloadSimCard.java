/*
 * Removes whatever sim card the command's device holds. It finds the current card through the
 * cache or GetDeviceSimCard.findDeviceSimCard and asks CloudServerController to unload it. A
 * device with no card is reported as success without any unload call.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.utils.concurrent.TaskExecutor;

public class UnloadSimCard extends BaseCommand {

    private boolean useCache;

    public UnloadSimCard(CommandStatus st, int commandId) {
        this(st, commandId, false);
    }

    public UnloadSimCard(CommandStatus st, int commandId, boolean useCache) {
        super(st, commandId);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String deviceSerialNumber = getDeviceSerialNumber();
		CloudServerSim curCard;
        if (useCache) {
            curCard = CloudServerCache.CACHE.getDeviceSimCard(deviceSerialNumber);
        } else {
            curCard = GetDeviceSimCard.findDeviceSimCard(deviceSerialNumber, DeviceUtils.getRemoteHost(deviceSerialNumber));
        }

        boolean status;
        String log;
        if (curCard != null) {
            // The unload call takes only the serial number; the found card is used only to decide
            // whether to make the call.
            if (CloudServerController.CONTROLLER.unloadSimFromDevice(deviceSerialNumber)) {
                status = true;
                log = "Succeed to unload sim card from device: " + getDeviceName();
                // The refresh follows only a real unload, and the poll runs on the TaskExecutor so
                // this command does not wait for it.
                refreshSimCardInfoAsync();
			} else {
                status = false;
                log = "Error: failed to unload sim card from device: " + getDeviceName();
            }
        } else {
			status = true;
            log = "There is no sim card to unload from device: " + getDeviceName();
		}
        state.setLogLineOnce(log);
        state.setStatus(status);
    }

	private void refreshSimCardInfoAsync() {
		TaskExecutor.getInstance().submit("poll and update cloud server devices mssb thread", () ->
                CloudServerCache.CACHE.pollCloudServerDevicesSimCardInfo());
    }

}
