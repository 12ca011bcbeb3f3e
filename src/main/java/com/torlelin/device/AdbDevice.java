package com.torlelin.device;

import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;

import java.util.Map;

/**
 * Constants hold the adb prefix and the keys used in application property maps.
 */
public interface AdbDevice extends Device {
    public static final String ADB_PREFIX = "adb:";

    public static final String APPLICATION = "application";

    public static final String PACKAGE_NAME = "packageName";

    public static final String ACTIVITY = "activity";

    public static final String VERSION_NAME = "versionName";

    public static final String VERSION_CODE = "versionCode";

    public static final String TARGET_SDK = "targetSdk";
    /**
     * Gets the Android version
     *
     * @return android version
     */
    public double getVersion();

    public OrientationHandler getScreenInjector();

    /**
     * Numbered getters are used as named; no meaning is implied beyond their return types.
     */
    public int getPort3();

    public Map<String, String> getProperties();

    public void setInstrumented(boolean instrumented);

    public boolean isRooted2();

    public AppLaunchInfo launchWithCredentials(String appName, boolean merge, boolean rebuild,
                                               boolean turnGranularOff, long timeout, SigningCredentials credentials);

    /**
     * Returns the current web view class of this device.
     *
     * @return web view class
     */
    public String getWebViewClass();

    public ChromeClient getChromeTab();

    /**
     * returns true if the devices is in a state that can run chrome web client.
     *
     * @return chrome ready state
     */
    public boolean isChromeReady();

    public boolean isRecording3();

    /**
     * Returns if the device is turned on.
     *
     * @return if the device is turned on
     */
    public boolean isScreenOn2();

    UiAutomatorScreenInjector getInputInjector();

    /**
     * MockLocationSender disables NETWORK and enables GPS through this call before sending a mock
     * location.
     */
    void setFeature(LocationProvider feature, boolean i);

    PortForwarder getAdbDevice();

    boolean isEmulator3();
}
