package com.torlelin.image.agent;

/**
 * Notified when the agent web server is shut down.
 */
public interface ShutdownListener {

    /**
     * Called after the agent web server has been shut down.
     */
    public void shutdown();

}
