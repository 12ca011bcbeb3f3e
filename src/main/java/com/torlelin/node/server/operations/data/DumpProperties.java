package com.torlelin.node.server.operations.data;

/**
 * Asks for a dump of the device screen ("DUMP").
 */
public class DumpProperties extends Command {

	public DumpProperties() {
		super("DUMP");
	}
}
