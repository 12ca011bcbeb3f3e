package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;

/**
 * An SSH shell on the device that commands are sent to and whose output is read up to the prompt.
 */
public class SshSession extends SshTerminal {

	public SshSession(String hostname, String username, String password, int sourcePort,
			int destinationPort, boolean xtermTerminal, int port) {
		super(hostname, username, password, sourcePort, destinationPort, xtermTerminal, port);
	}

	public Connection getConnection() {
		return getConn();
	}
}
