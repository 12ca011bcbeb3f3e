package com.torlelin.utils.concurrent;

/**
 * Implemented by services that can be started and polled for running state.
 */
public interface Disconnectable {
    /**
     * start the service
     */
    void start();

    /**
     * check if service is running
     */
    boolean isRunning();

}
