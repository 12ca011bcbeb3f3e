/*
 * Implements StudioCallbacks by forwarding each callback to the studio application's singletons:
 * capture actions, the event reporter, the script builder, the tool registry, the application
 * frame and the config reader. Most methods are one-line delegations; captureScene,
 * showConfigurationDialog, exit and showEridump add their own steps.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceControl;
import com.torlelin.imagestudio.loglevel.LogLevel;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.utils.SupportData;

import imagestudio.StudioInstance;
import imagestudio.actions.CaptureAction;
import imagestudio.actions.CloseAction;
import imagestudio.app.controller.ApplicationController;
import imagestudio.events.reporter.EventReporter;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.ProgressMonitor;

public class ImageStudioBridge implements StudioCallbacks
{

    @Override
    public BufferedImage captureScene(DeviceControl deviceControl)
    {
        // Captures under the device's toString name with no file and no rotation check, switches
        // the frame to the scene tab, then returns the image of the active studio instance.
        CaptureAction.capture(deviceControl.toString(), null, false);
        ApplicationController.getInstance().getFrame().setSceneTabActive();
        return SceneImages.getImage(StudioInstance.getActiveInstance());
    }

    @Override
    public void reportEvent(String event, String deviceID, LogLevel logLevel)
    {
        EventReporter.INSTANCE.reportEvent(event, deviceID, logLevel);
    }

    @Override
    public int getScriptIndex()
    {
        return ScriptBuilder.getInstance().getScriptIndex();
    }

    @Override
    public Scene capture(String name, File file, boolean checkRotation)
    {
        return CaptureAction.capture(name, file, checkRotation);
    }

    @Override
    public void onExecutionEnded()
    {
        ScriptBuilder.getInstance().executionEnded();
    }

    @Override
    public String updateEntityFromPropFile(File propFile, String entityDefId)
    {
        return ToolRegistry.updateEntityFromPropFile(propFile, entityDefId);
    }

    @Override
    public void onApplicationChanged()
    {
        ApplicationController.getInstance().notifyApplicationChanged();
    }

    @Override
    public String[] showConfigurationDialog()
    {
        // Opens the dialog over the main frame; a cancelled dialog is reported as a user input
        // error instead of returning a result.
        ConfigurationDialog dialog = new ConfigurationDialog(ApplicationController.getInstance().getFrame());
        dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
        dialog.setVisible(true);
        if (dialog.isCancel()) {
            throw new InternalException(null, "Configuration dialog was cancelled", InternalException.USER_INPUT_ERROR);
        }
        return dialog.getConfigurationAsStringArray();
    }

    @Override
    public void exit()
    {
        // Calls setUnatendent(true) on the close action before a separate ExitThread runs, so the
        // exit does not run on the caller's thread.
        CloseAction.getInstance().setUnatendent(true);
        new ExitThread(this).start();
    }

    @Override
    public void runAutomation(boolean logCallstack,
            File manipulateImagesScript, File command,
            Device device, String keyFile, String jvmArg,
            String reportFormat, ProgressMonitor monitor,
            boolean shouldCollectXmlData, boolean shouldCollectImageData,
            boolean shouldCollectLogs, boolean shouldCollectSysteminfo)
    {
        // Hands the logging, script, device and collection flags on to SupportData.collect.
        SupportData.collect(logCallstack, manipulateImagesScript, command, device,
                keyFile, jvmArg, reportFormat, null, shouldCollectXmlData, shouldCollectImageData,
                shouldCollectLogs, shouldCollectSysteminfo);
        
    }

    @Override
    public boolean showEridump(String rootElement, String ip)
    {
        StudioInstance instance = StudioInstance.getActiveInstance();
        // Returns false without touching the UI when there is no active studio instance, no frame
        // yet, or the instance declines the update; only on success is the frame raised and
        // switched to the scene tab.
        if (instance != null && ApplicationController.getInstance().getFrame() != null)
        {
            if (instance.updateForDisplayingEridump(rootElement, ip)) {
                ApplicationController.getInstance().getFrame().toFront();
                ApplicationController.getInstance().getFrame().setSceneTabActive();
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, String> readConfig(String file, String propertyKey, boolean refresh)
    {
        // Reads the property map through the studio config reader, passing the refresh flag
        // through.
        return imagestudio.app.config.ConfigReader.read(file, propertyKey, refresh);
    }

}
