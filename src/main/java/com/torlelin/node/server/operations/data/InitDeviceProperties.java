package com.torlelin.node.server.operations.data;

/**
 * Asks the server to find its device and reset it ("INIT").
 */
public class InitDeviceProperties extends Command {

	public InitDeviceProperties() {
		super("INIT");
	}
}
