/*
 * Three connection states, Connected, Disconnected and Error, as plain constants with no data.
 */
package com.torlelin.device;

public enum ConnectionState {
	Connected,Disconnected,Error;
}
