package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * App lifecycle operations on a given simulator; the options maps are passed through to the
 * implementations.
 */
public interface AppManager {

    AppInfo installApp(Simulator simulator, File appPath, Map options);

    int launchApp(Simulator simulator, String applicationIdentifier, Map options);

    void terminateApp(Simulator simulator, String bundleId, Map options);

    void killApp(Simulator simulator, String bundleId, Map options);

    List<AppInfo> listApps(Simulator simulator, Map options);

}
