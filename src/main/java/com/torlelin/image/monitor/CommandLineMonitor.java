/*
 * Android monitor built from a "command::metric" string, which is kept whole as config and
 * returned as the description.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

/**
 * Command line monitor
 */
public class CommandLineMonitor extends CommandMonitor {
	
	String command = null;
	String metric = null;
	
	public CommandLineMonitor(Device device, String command, DeviceIdProvider owner) {
		super(device, command, owner);
		// The string must contain "::" or the second split index throws. For example,
		// "cmd:top::cpu" gives command "cmd:top" and metric "cpu". The command becomes the group,
		// so monitors with the same command share one read.
		this.command = command.split("::")[0];
		this.metric = command.split("::")[1];
	}

	@Override
	public String getDataType() {
		return MEMORY_TYPE;
	}
	
	@Override
	public String getName() {
		// memory, cpu, etc...
		return "memory";
	}
	
	@Override
	public String getDescription() {
		return config;
	}
	
	@Override
	public String group() {
		return command;
	}

	// the target device type
	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}
}
