package com.torlelin.lcmt.connect;

/**
 * Told when a tool's connection state changes, with a message for the user.
 */
public interface ConnectionListener {
	void connectionStateChanged(ConnectionState state, String message);
}
