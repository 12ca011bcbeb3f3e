/*
 * Opens an interactive shell over SSH and exposes it as the terminal's in and out streams. connect
 * authenticates, optionally sets up a local port forward, requests a pseudo-terminal and starts
 * the shell. disconnect closes these parts in reverse order. A port forward is set up only when
 * both sourcePort and destinationPort are non-negative, so the constructors that pass -1 leave it
 * off.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.Session;

import java.io.IOException;

import systemobject.terminal.Terminal;

public class SshTerminal extends Terminal {

	private String hostname;
	private String username;
	String password;
	private int port = 22;

	private Connection conn = null;
	private Session session = null;

	private LocalPortForwarder portForwarder = null;
	private int sourcePort = -1;
	private int destinationPort = -1;

	boolean xtermTerminal = true;

	/**
	 * Text of the IOException thrown when authentication fails; connect sets it before each stage
	 * so the message matches the stage in progress.
	 */
	String errorMessage = null;

	/**
	 * Uses -1 for both forwarding ports, which turns forwarding off, and requests an xterm
	 * pseudo-terminal.
	 */
	public SshTerminal(String hostname, String username, String password, int port) {
		this(hostname, username, password, -1, -1, true, port);
	}

	public SshTerminal(String hostname, String username, String password, int sourcePort,
			int destinationPort, int port) {
		this(hostname, username, password, sourcePort, destinationPort, true, port);
	}

	public SshTerminal(String hostname, String username, String password, int sourcePort,
			int destinationPort, boolean xtermTerminal, int port) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;

		this.sourcePort = sourcePort;
		this.destinationPort = destinationPort;
		this.xtermTerminal = xtermTerminal;
		this.port = port;
	}

	@Override
	public void connect() throws IOException {
		boolean result = false;

		errorMessage = "Unable to connect to the SSH server on the device. Please verify that iTunes is installed on the machine and OpenSSH is installed on your iPhone device.";

		conn = new Connection(hostname, port);
		conn.connect();

		errorMessage = "Unable to connect to the SSH server on the device, It looks like the password you are using is incorrect.";

		// Asks the server which authentication methods remain for this user; password
		// authentication is tried only if "password" is listed, compared ignoring case.
		String[] remainingAuthMethods = conn.getRemainingAuthMethods(username);
		for (String authMethod : remainingAuthMethods)
			System.out.println(authMethod);

		boolean supportPasswordAuth = false;
		for (int i = 0; i < remainingAuthMethods.length; i++) {
			if (remainingAuthMethods[i].equalsIgnoreCase("password"))
				supportPasswordAuth = true;
		}

		// Any exception from password authentication counts as a plain failure, so
		// keyboard-interactive is still tried.
		if (supportPasswordAuth)
			try {
				result = conn.authenticateWithPassword(username, password);
			} catch (Exception e) {
				result = false;
			}
		// Keyboard-interactive runs whenever password authentication was skipped or returned
		// false; if it also fails, the current errorMessage is thrown.
		if (!result)
			result = conn.authenticateWithKeyboardInteractive(username, new SshInteractiveCallback(this));
		if (!result)
			throw new IOException(errorMessage);

		// Forwards local sourcePort to destinationPort on the SSH server's own localhost; for
		// example 2222 and 22 create the forwarder, while -1 in either port skips it.
		if (sourcePort > -1 && destinationPort > -1)
			portForwarder = conn.createLocalPortForwarder(sourcePort, "localhost",
					destinationPort);

		/* Create a session */
		session = conn.openSession();
		// An xterm PTY gets 80x24 characters and a 640x480 pixel size; the dumb PTY gets a wider
		// 200x50 with no pixel size.
		if (xtermTerminal)
			session.requestPTY("xterm", 80, 24, 640, 480, null);
		else
			session.requestPTY("dumb", 200, 50, 0, 0, null);

		// The PTY must be requested before the shell starts, and the streams are taken only after
		// it has started.
		session.startShell();

		in = session.getStdout();
		// in reads what the remote shell prints (its stdout), and out writes to the shell's stdin.
		out = session.getStdin();
	}

	@Override
	public void disconnect() {
		// Each part is null-checked because connect may have failed partway; an error while
		// closing the forwarder is ignored so that the session and connection still close.
		if (portForwarder != null)
			try {
				portForwarder.close();
			} catch (IOException e) {}

		if (session != null)
			session.close();

		if (conn != null)
			conn.close();
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	public String getConnectionName() {
		return "SSH";
	}

	protected String getHostname() {
		return hostname;
	}

	protected void setHostname(String hostname) {
		this.hostname = hostname;
	}

	protected String getUsername() {
		return username;
	}

	protected void setUsername(String username) {
		this.username = username;
	}

	protected String getPassword() {
		return password;
	}

	protected void setPassword(String password) {
		this.password = password;
	}

	protected Connection getConn() {
		return conn;
	}

	protected void setConn(Connection conn) {
		this.conn = conn;
	}

	protected int getSourcePort() {
		return sourcePort;
	}

	protected void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	protected int getDestinationPort() {
		return destinationPort;
	}

	protected void setDestinationPort(int destinationPort) {
		this.destinationPort = destinationPort;
	}

}
