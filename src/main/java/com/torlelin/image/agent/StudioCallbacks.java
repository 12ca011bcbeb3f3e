/*
 * Callbacks through which agent code reaches the studio UI: scene capture, event reporting, script
 * position, entity updates, a configuration dialog, exit, support-data collection, eridump display
 * and config reading. ImageStudioBridge implements it by delegating to the studio application.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceControl;
import com.torlelin.imagestudio.loglevel.LogLevel;
import com.torlelin.imagestudio.model.Scene;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.ProgressMonitor;

public interface StudioCallbacks
{

    BufferedImage captureScene(DeviceControl device);

    void reportEvent(String event, String deviceID, LogLevel logLevel);

    int getScriptIndex();

    Scene capture(String stepXPathPropList, File screenshotPath, boolean checkRotation);

    void onExecutionEnded();

    String updateEntityFromPropFile(File propFile, String entityDefId);

    void onApplicationChanged();

    /**
     * ImageStudioBridge throws on cancel rather than returning null.
     */
    String[] showConfigurationDialog();

    void exit();

    void runAutomation(boolean logCallstack,
            File manipulateImagesScript, File command,
            Device device, String keyFile, String jvmArg,
            String reportFormat, ProgressMonitor monitor,
            boolean shouldCollectXmlData, boolean shouldCollectImageData,
            boolean shouldCollectLogs, boolean shouldCollectSysteminfo);

    /**
     * Returns whether the dump could be shown; ImageStudioBridge returns false when no studio
     * window exists.
     */
    boolean showEridump(String string, String ip);

    Map<String, String> readConfig(String configFileName, String propertyFileSearchKey, boolean updateIfExists);

}
