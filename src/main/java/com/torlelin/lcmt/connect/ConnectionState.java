package com.torlelin.lcmt.connect;

/**
 * The connection state of an external tool.
 */
public enum ConnectionState {
	IDLE, CONNECTING, CONNECTED
}
