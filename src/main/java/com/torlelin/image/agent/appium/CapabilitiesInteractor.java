package com.torlelin.image.agent.appium;

import com.torlelin.imagestudio.commands.ScriptCommand;

import java.util.List;

/**
 * An Interface that when implemented provides the implementation with the information
 * that should be displayed on the UI.
 */
public interface CapabilitiesInteractor {
    /**
     * Sets the Appium capabilities of the selected application on the UI.
     *
     * @param capabilities The Appium capabilities to be displayed.
     */
    void setCapabilities(AppCapabilities capabilities);

    /**
     * Forwards the generated commands back to the UI.
     *
     * @param commands the generated commands.
     */
    void addCommands(List<ScriptCommand> commands);
}
