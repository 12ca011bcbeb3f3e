/*
 * Holds a controller, an owner controller and a settings object; adding a monitored application
 * writes the id into the owner controller's set, not the plain controller's.
 */
package com.torlelin.image.agent;

public class AppMonitorRegistry {

    final Controller controller;
    private final Controller ownerController;
    private final CommandStatus settings;

    public AppMonitorRegistry(final Controller controller, final Controller ownerController, final CommandStatus settings) {
        this.controller = controller;
        this.ownerController = ownerController;
        this.settings = settings;
    }
    
    public CommandStatus getSettings() {
    	return settings;
    }
    
    public void addMonitoredApplication(final String appId) {
    	ownerController.monitoredApplications.add(appId);
    }
    
}
