package com.torlelin.utils.concurrent;

/**
 * Implemented by services that can be stopped and polled for running state.
 */
public interface Disconnectable {
    /**
     * stop the service
     */
    void disconnect();

    /**
     * check if service is running
     */
    boolean isRunning();

}
