package com.torlelin.node.server.operations.data;

/**
 * Reboots the device and waits for it up to the timeout, in milliseconds ("REBOOT").
 */
public class RebootDeviceProperties extends Command {
	private int timeout;

	public RebootDeviceProperties() {
		super("REBOOT");
	}

	public int getTimeout() {
		return timeout;
	}

	public RebootDeviceProperties setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
}
