package com.torlelin.image.agent.appiphone;

/**
 * State of the instrumentation connection after a read failure: worth reconnecting, or failed
 * too often to go on.
 */
enum ConnectionState {
	DISCONNECTED,
	EXPIRED
}
