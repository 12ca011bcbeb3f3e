package com.torlelin.node.server.operations.data;

/**
 * Asks for the device orientation (query) or sets it to portrait or landscape ("ORIENTATION").
 */
public class OrientationCommandProperties extends Command {
	private boolean query;
	private boolean portrait;

	public OrientationCommandProperties() {
		super("ORIENTATION");
	}

	public boolean isQuery() {
		return query;
	}

	public OrientationCommandProperties setQuery(boolean query) {
		this.query = query;
		return this;
	}

	public boolean isPortrait() {
		return portrait;
	}
}
