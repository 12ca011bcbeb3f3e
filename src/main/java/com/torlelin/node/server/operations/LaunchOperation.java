/*
 * Either launches an app or runs a command on the device, depending on whether
 * AppUtils.checkUrlForDevice accepts the activity string. Both paths carry the instrument and
 * stop-if-running flags.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.node.server.operations.data.LaunchCommandProperties;

public class LaunchOperation extends Operation {

	@Override
	public String getType() {
		return "Launch";
	}

	@Override
	public String operate(String data) {
		Device device = OperationManager.findDevice();

		LaunchCommandProperties properties = parseProperties(data, LaunchCommandProperties.class);

		device.resetState();
		String actvity = properties.getActivity();
		boolean instrumented = properties.isInstrument();
		boolean relaunch = properties.isStopIfRunning();

		// When the check passes, the flags go as direct arguments; otherwise they travel as the
		// named parameters "instrumented" and "relaunch", with the activity string as the command.
		if (AppUtils.checkUrlForDevice(actvity, device)) {
			device.launchAppInstrumented(actvity, relaunch, instrumented);
		} else {
			device.executeCommand(properties.getActivity(), CommandParams.empty().put("instrumented", properties.isInstrument())
					.put("relaunch", properties.isStopIfRunning()));
		}
		return null;
	}

}
