package com.torlelin.node.server.operations.data;

/**
 * An application or activity to launch on the device ("Launch").
 */
public class LaunchCommandProperties extends Command {
	private String activity;
	private boolean instrument;
	private boolean stopIfRunning;

	public LaunchCommandProperties() {
		super("Launch");
	}

	public String getActivity() {
		return activity;
	}

	public boolean isInstrument() {
		return instrument;
	}

	public boolean isStopIfRunning() {
		return stopIfRunning;
	}
}
