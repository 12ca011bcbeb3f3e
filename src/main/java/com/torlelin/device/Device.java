package com.torlelin.device;

import com.torlelin.image.DeviceControl;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.sync.SyncState;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.imagestudio.DeviceControlListener;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.ProgressListener;
import com.torlelin.device.dump.UiNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebElement;

/**
 * Control surface of one device, used by the list builder, session and recording code.
 */
public interface Device extends DeviceControl {
    boolean isIdle();

    void resetDevice();

    void unlockDevice();

    Date getLastActivityDate();

    boolean isBusy();

    void handleAuthentication(MockAuthenticationResponse response, int code);

    void resetState();

    ElementCoordinates getDeviceSettings();

    /**
     * Finds the web view that the locator (or, when it is empty, the index) picks.
     */
    WebElement findElement(String locator, int index, String startSelector);

    boolean captureRegion(Rectangle rect, RegionLookup lookup, boolean shouldCompress);

    AppLaunchInfo launchApp(String app, boolean instrument);

    AppLaunchInfo launchAppWithTimeout(String app, boolean instrument, long timeout);

    boolean uninstallApp(String app, boolean flag);

    @Override
    DeviceType getDeviceType();

    /**
     * By default every set of architectures is reported as supported.
     */
    default boolean supportsAll(Set<Architecture> architectures) {
        return true;
    }

    void executeCommand(String command, CommandParams p);

    default void launchAppInstrumented(String app, boolean relaunch, boolean instrumented) {
        executeCommand(app, CommandParams.empty().put("instrumented", instrumented).put("relaunch", relaunch));
    }

    DeviceCategory getDeviceCategory();

    boolean isOnline();

    void close();

    void startSession();

    void endSession();

    DeviceOpenProgress getScreenRecorder();

    com.torlelin.device.screen.Screen getScreen(boolean includeStatusBar);

    DeviceLogger getInputController();

    DeviceInfo getDeviceInfo();

    double getScreenScale();

    RecorderWindow getProxySettings();

    void setDeviceState(DeviceStatus status);

    String getPlatformName();

    boolean hasFeature(String code);

    boolean isPackageInstalled(String bundleId);

    boolean lockControl(Object session, boolean b);

    /**
     * The list builder uses Offline and Unreserved here to leave devices out.
     */
    DeviceStatus getState();

    boolean isUsable();

    void disconnect();

    Object getControlObject();

    boolean openScreen() throws Exception;

    boolean isLocked();

    void pauseRecording();

    void resumeRecording();

    String getFullName();

    KeyEventHandler getReporter();

    boolean sendKey(KeyEvent e);

    Object getElementAt(Point point, UiNode root);

    boolean isReady();

    boolean isChromeMode();

    int getMaxTextSize();

    boolean isLandscape();

    Object findElementAt(Point point);

    List<Object> collectLogs(boolean b, ProgressListener progress);

    int getDumpSizeBudget();

    void setTimeout(long l);

    long getIdleTime();

    void setAudioSupported(boolean audioSupported);

    boolean isReserved();

    /**
     * The list builder calls this with false and writes the result as "reservedtoyou".
     */
    boolean tryReserve(boolean b);

    void releaseResources();

    boolean isSecured();

    void setChromeMode(boolean b);

    boolean isRooted();

    String getModelCode();

    String getLog();

    String getDeviceProperty(String property);

    boolean isPrepared();

    void setAssertElementIdle(boolean b);

    boolean isAssertElementIdle();

    void setDeviceProperty(String name, String value);

    void waitForReady();

    boolean isUnlocked();

    boolean isAvailable();

    InetAddress getInetAddress();

    boolean supports(DeviceFeature feature);

    String getAgentId();

    UiNode getDump(long timeout, long lastDumpTime);

    /** The dump root, taken for the given code location. */
    default UiNode getDump(com.torlelin.device.dump.CodeLocatable codeLocatable) {
        return getDumpRoot(codeLocatable);
    }

    JavaScriptUtils getImageMatch(Object context, UiNode root, int i);

    boolean isProcessing();

    boolean isDebugMode();

    boolean hasApp(String string);

    Object getStream();

    String getNameFor(ProjectProperty nameProperty);

    boolean isActive();

    void restartAgent();

    /**
     * The list builder writes this as the "audio" attribute for devices it gets from the
     * DeviceManager.
     */
    boolean isAudioSupported();

    int getPropertyIndex(ProjectProperty nameProperty);

    Object getNativeHandle();

    boolean canHandle(HardwareKey create);

    boolean canHandleAll(HardwareKey create);

    boolean canRecord(HardwareKey create);

    void setProgress(DeviceOpenProgress progress);

    void setConfig(SyncState info);

    Pair<LicenseFeature, String> getLicenseInfo();

    void flushBuffers();

    int getCurrentScreenQuality();

    void setSettings(DeviceControlListener deviceControlListener);

    void addDeviceListener(com.torlelin.imagestudio.DeviceListener listener);

    Lock getDeviceLock();

    UiNode getCurrentDump();

    int getChromeLoadTimeout();

    int getCaptureScreenQuality();

    int getScreenQualityToRestore();

    int getRotation();

    void setReadOnly(boolean readOnlyMode);

    void setLocked(boolean b);

    void startAudioPlay(String path);

    boolean isPlayingAudio();

    boolean isRecordingAudio();

    void stopAudioPlay();

    String getAudioFile();

    void setChromeLoadTimeout(int i);

    void setBrightness(int value);

    boolean isBrowserSupported();

    void startAudioRecording(String audioPath);

    String getValueOf(String key);

    String getStatusText();

    String getFirmware();

    String getBuildId();

    String getNotes();

    void setNotes(String s);

    void setTag(String s);

    UiNode dumpHierarchy(com.torlelin.device.dump.CodeLocatable codeLocatable, String... dumpTypes);

    UiNode getDumpRoot(com.torlelin.device.dump.CodeLocatable codeLocatable, String... dumpTypes);

    java.awt.Dimension getScreenSize();

    void closeKeyboard();

    void tapRepeat(String locator, int locatorIndex, int x, int y, int count, boolean isNative, int intervalms);

    /**
     * Runs a script on a web element (web view) of the device and returns its result. Unsupported
     * unless a device overrides it; the default throws OPERATION_FAILURE.
     */
    default String sendCommand(WebElement element, int index, String script, long timeout) {
        throw new InternalException(null, "Running scripts is not supported for this device.", InternalException.OPERATION_FAILURE);
    }

    /**
     * Runs a script in the web view that the locator (or, when it is empty, the index) picks and
     * returns its result. Unsupported unless a device overrides it; the default throws
     * OPERATION_FAILURE.
     */
    default String executeScript(String locator, int index, String script, long timeout) {
        throw new InternalException(null, "Running scripts is not supported for this device.", InternalException.OPERATION_FAILURE);
    }

    /** Stops the monitors that startMonitor started; a device that runs none has nothing to stop. */
    default void stopMonitors() {
    }

    /** The HTML of the page that web view shows now, read with executeScript. */
    default String getDisplayedHtml(String locator, int index, long timeout) {
        return executeScript(locator, index, "document.documentElement.outerHTML", timeout);
    }

    /**
     * Unsupported unless a device overrides it; the default throws OPERATION_FAILURE.
     */
    default void activateVoiceAssistance(String voiceName) {
        throw new InternalException(null, "activateVoiceAssistance is not supported for this device.", InternalException.OPERATION_FAILURE);
    }

    /**
     * The monitor reading of the given type (cpu, memory, battery). Unsupported unless a device
     * overrides it; the default throws OPERATION_FAILURE.
     */
    default String getMonitorData(String type) {
        throw new InternalException(null, "Monitoring is not supported for this device.", InternalException.OPERATION_FAILURE);
    }

    /** A monitor reading of the given type as it is recorded; kept as it is unless a device overrides it. */
    default String formatStatistic(String type, String value) {
        return value;
    }
    /*
     * Steps and settings the controller uses. A device without them keeps these defaults: nothing
     * to prepare before release, and the rest are unsupported.
     */
    default void prepareForRelease() { }

    /**
     * The OS version as a number for the web scripts; 0 when the device does not know it.
     */
    default double getOsVersion() { return 0; }

    default boolean rebootDevice(long timeoutMs) { throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR); }

    default long getClicksTimeGap() { throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR); }

    default void setClicksTimeGap(long timeGap) { throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR); }

    default void setMaxTextSize(int size) { throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR); }
}
