/*
 * Installs or opens an application on the device named by the command's first argument. The app
 * identifier is first resolved to a path and an id. The device's runtime class then picks one of
 * four launch routes. Package and version from the launch result are recorded on the command
 * status before the status is marked successful and found.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.device.AdbDevice;
import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.IosDevice;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.model.FileUtils;

public class LaunchAppCommand extends BaseCommand {
    private boolean skipSetup;
    private boolean waitForLaunch;
    private boolean supportCamera;
    private String appIdentifier;
    private final SigningCredentials signingCredentials;

    // applicationPathOrUrl:applicationVersion
    public LaunchAppCommand(CommandStatus state, int commandId,
                            String applicationPathOrUrl, boolean skipSetup,
                            boolean waitForLaunch, boolean supportCamera,
                            final SigningCredentials signingCredentials) {
        super(state, commandId);
        this.skipSetup = skipSetup;
        this.waitForLaunch = waitForLaunch;
        this.appIdentifier = applicationPathOrUrl;
        this.supportCamera = supportCamera;
        this.signingCredentials = signingCredentials;
    }

    @Override
    public void execute() {
        final Device device = DeviceManager.getInstance().findDevice(getDeviceSerialNumber());
        AppReference appReference = resolveApp(appIdentifier);

        final AppLaunchInfo launchInfo;
        // Only this route records the main activity name.
        if (device instanceof AdbDevice) {
            launchInfo = ((AdbDevice) device).installApplication(appReference.getApplicationPath(), skipSetup,
                    waitForLaunch, supportCamera, appReference.getId(), signingCredentials);
            getSt().putAttribute("Main Activity", launchInfo.getActivityName());
        } else if (device instanceof IosSimulatorDevice) {
            launchInfo = device.launchApp(appIdentifier, false);
        } else {
            if (device instanceof IosDevice) {
                launchInfo = ((IosDevice) device).openSessionWithTimeout(appReference.getApplicationPath(),
                        skipSetup, skipSetup, appReference.getId());
            } else {
                launchInfo = device.launchAppWithTimeout(appReference.getApplicationPath(), skipSetup,
                        appReference.getId());
            }
        }

        // Attributes are only written when the route returned launch info.
        if (launchInfo != null) {
            getSt().putAttribute("Package", launchInfo.getPackageName());
            getSt().putAttribute("Version", launchInfo.getVersion());
        }

        // Reached only if no route threw; a failure leaves the status false, as set by the base
        // constructor.
        getSt().setStatus(true);
        getSt().setFound(true);
    }

    /**
     * Plain file paths and URLs are used as given. Otherwise "cloud:" is removed and the rest is
     * split on colons; with no version part the identifier is kept as is. For "cloud:MyApp:2.1"
     * the version is "2.1" and the application is looked up as "cloud:MyApp". Version "2.1" is
     * then fetched by that item's name, and the item's text and id form the reference.
     */
    private AppReference resolveApp(String appIdentifier) {
        if (isFileOrUrl(appIdentifier)) {
            return new AppReference(appIdentifier);
        }

        final String[] split = appIdentifier.replace("cloud:", "").split(":");
        if (split.length <= 1) {
            return new AppReference(appIdentifier);
        }

        final String appVersion = split[1].trim();
        final AppItem appItem = ApplicationManager.getInstance().findApplication(appIdentifier.replace(":" + appVersion, ""));
        if (appItem == null) {
            // Each lookup throws RuntimeException when nothing matches, which ends execute before
            // any launch.
            throw new RuntimeException(appIdentifier + " not exist");
        }

        final AppItem byVersion = ApplicationManager.getInstance().findApplicationByVersion(appItem.getName(), appVersion);
        if (byVersion == null) {
            throw new RuntimeException("There is no application version " + appVersion);
        }

        return new AppReference(byVersion.toString(), byVersion.getId());
    }

    private boolean isFileOrUrl(String s) {
        // Anything prefixed "cloud:" is treated as a stored app, even if it also looks like a path
        // or URL.
        return !s.startsWith("cloud:") && (FileUtils.isFilePath(s) || com.torlelin.utils.FileUtils.isUrl(s));
    }
}
