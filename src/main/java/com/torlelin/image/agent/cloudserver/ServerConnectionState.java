package com.torlelin.image.agent.cloudserver;

/**
 * Connection state to the cloud server.
 */
public enum ServerConnectionState {
    Connected, Disconnected, Error
}
