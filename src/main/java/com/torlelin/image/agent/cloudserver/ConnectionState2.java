package com.torlelin.image.agent.cloudserver;

/**
 * Connection state to the cloud server.
 */
public enum ConnectionState2 {
    Connected, Disconnected, Error
}
