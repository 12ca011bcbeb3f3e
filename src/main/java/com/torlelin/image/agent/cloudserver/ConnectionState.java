/*
 * Connection stages; isConnected treats CONNECTED and NEED_TO_SELECT_PROJECT as connected.
 */
package com.torlelin.image.agent.cloudserver;

public enum ConnectionState {
    NEED_TO_CHECK_CONNECTION,
    CONNECTED,
    DISCONNECTED,
    NEED_TO_SELECT_PROJECT
}
