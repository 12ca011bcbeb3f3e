/*
 * Installs an application item on the execution device through the device's app-launch calls and
 * reports true once the call returns. It needs both an application and a resolved device;
 * otherwise it reports false without contacting the device. The path handed to the device depends
 * on the application's cloud flag, the instrumented mode and the device type.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.utils.MessageBundle;

public class InstallApplicationAction extends ApplicationAction {

    private static final long serialVersionUID = 1303663748956911991L;

    public InstallApplicationAction(Device device, AppItem app) {
        super(device, app);
        type = ActionType.InstallApplication;
    }

    @Override
    public boolean internalExecute() {
        Device device = getDeviceForExecution();

        if ((application != null) && (device != null)) {
            _log.info("Start installing " + application.getName() + " application, version " + application.getVersion() + " on device" + device.getDeviceInfo().getName());

            // When isPackageValid returns true, the install stops with an InternalException
            // carrying the blacklist message. It is not caught here, so DeviceAction.execute logs
            // it, and when UninstallApplicationAction calls this method, its catch reports it.
            if (application.isPackageValid()) {
                _log.warn("Failed to install " + application.getName() + " application, version "
                        + application.getVersion() + " The app is blacklisted");
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"),
                        InternalException.OPERATION_FAILURE);
            }
            String appNamePath = application.toString();
            // Only a local, non-instrumented Android install uses the original file's absolute
            // path; every other case passes application.toString().
            if (!application.isCloudApp() && !isInstrumentedMode()) {
                if (DeviceType.ANDROID.equals(device.getDeviceType())) {
                    appNamePath = application.getOriginalFile().getAbsolutePath();
                }
            }

            boolean isCloudApp = (application.isCloudApp()) ? true : false;
            // An ID of -1 selects plain launchApp; any other ID is passed to launchAppWithTimeout.
            if (application.getId() != -1) {
                device.launchAppWithTimeout(appNamePath, isCloudApp, application.getId());
            } else {
                device.launchApp(appNamePath, isCloudApp);
            }

            _log.info("Successfully installed " + application.getName() + " application, version " + application.getVersion() + " on device" + device.getDeviceInfo().getName());
            return true;
        }
        return false;
    }

    @Override
    public String getActionDescription() {
        return toString();
    }
}
