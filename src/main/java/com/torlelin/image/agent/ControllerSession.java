/*
 * Per-client record kept by ControllerManager: it holds a controller, an idle timeout in
 * milliseconds, a running flag, and two timestamps that the watch dog compares against the clock
 * to decide when a session has been idle too long.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;

class ControllerSession
{
    final ControllerManager owner;
    private ControllerInterface controller;
    private Long lastUpdate;
    private boolean isRunning;
    private int timeout;
    private Long lastCheck;
    
    ControllerSession(ControllerManager controllerManager, ControllerInterface controller, int timeout)
    {
        this.owner = controllerManager;
        this.controller = null;
        this.lastUpdate = System.currentTimeMillis();
        this.isRunning = false;
        this.timeout = 0;
        this.lastCheck = System.currentTimeMillis();
        this.controller = controller;
        this.timeout = timeout;
        touch();
    }
    
    public void setRunning(boolean isRunning)
    {
        this.isRunning = isRunning;
    }
    
    public boolean isRunning()
    {
        return this.isRunning;
    }
    
    public ControllerInterface getController()
    {
        return this.controller;
    }
    
    public Long getLastUpdate()
    {
        return this.lastUpdate;
    }
    
    /**
     * Resets the idle clock; the watch dog measures idle time from this value.
     */
    public void touch()
    {
        this.lastUpdate = System.currentTimeMillis();
    }
    
    public int getTimeout()
    {
        return this.timeout;
    }
    
    public Long getLastCheck()
    {
        return this.lastCheck;
    }
    
    /**
     * Records when the watch dog last examined this session, so it can tell a long scheduling gap
     * of its own from real client idleness.
     */
    public void markChecked()
    {
        this.lastCheck = System.currentTimeMillis();
    }
}
