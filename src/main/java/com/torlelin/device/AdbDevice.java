/*
 * Declares the operations the rest of the program calls on an Android device beyond those of
 * Device. These cover installing and launching apps, touch, key and swipe input, screen capture
 * modes, Chrome and web view access, SMS, package listing, UI hierarchy dumps and location
 * providers. Only the four default methods carry code. Three of them answer false and
 * setNativeNonInstrumented throws, so a device enables the native non-instrumented mode only by
 * overriding them.
 */
package com.torlelin.device;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.image.xpath.LocatorConverter;
import com.torlelin.imagestudio.devicelog.LogBuffer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Because this extends Device, WebViewUtils and WebViewDumpThread take a plain Device and cast it
 * to AdbDevice to reach getWebViewClass. They pass that value as the "class" locator to
 * findElements to list the device's web views.
 */
public interface AdbDevice extends Device {
    public static final String ADB_PREFIX = "adb:";

    /**
     * The constants from here to TARGET_SDK hold literal key text for application details, e.g.
     * PACKAGE_NAME is "packageName"; using the constant instead of a retyped literal keeps every
     * use on the same spelling.
     */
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

    void sendKeys(String text, ControllerInterface driver, com.torlelin.image.ImageRegion elementRect);

    public OrientationHandler getScreenInjector();
    long getFrameTimeout();
    boolean wasRotated();

    public int readDisplayOrientation();

    public Map<String, String> getProperties();

    public void setNonInstrumentedMode(boolean nonInstrumentedMode);

    public boolean isNonInstrumentedMode();

    public AppLaunchInfo installApplication(String appName, boolean merge, boolean rebuild,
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
    public boolean isMinicapScreenshooter();

    public boolean isAdbScreenshooter();

    /**
     * Returns if the device is turned on.
     *
     * @return if the device is turned on
     */
    public boolean isUiAutomatorScreenshooter();

    UiAutomatorScreenInjector getInputInjector();

    /**
     * MockLocationSender calls this with LocationProvider.NETWORK and LocationProvider.GPS before
     * setting or clearing a mock location. To set one it passes network false and GPS true; to
     * clear it passes true for both.
     */
    void setFeature(LocationProvider feature, boolean i);

    PortForwarder getAdbDevice();

    boolean isUiAutomatorSupported();

    LogBuffer getLogger();
    boolean rebootAndWait(long timeout);
    void openUrl(String url);
    int getLastExitCode();
    void ignoreEvent(String eventName, int value);
    String runAdbCommand(String command, String args);
    boolean hasTextInputMethod();
    boolean pressKey(String keyName);
    void onTouchEvent(String text, int x, int y, int i, int i1);
    Rectangle getDeviceBounds(String extention, int quality);
    void setRunMode(ScreenRunMode mode);
    void setHostDevice(Object o);
    void performAction(String cmd, String params, int timeout, boolean sync);
    void touchDown(int x, int y);
    void touchUp(int x, int y);
    void touchMove(int x, int y);
    void cleanup();
    WebDriver webLaunch();
    String receiveSms(long timeoutMillis);
    String[] listSms(long timeoutMillis);
    WebElement findWebElement(String byType, String by, int index, long timeout, Rectangle rect, boolean isLast, Rectangle imageRect);
    int getListSize(String elementName, int index, boolean full);
    void click();
    void clear();
    String getText();
    boolean selectItem(String by, String value, int index);
    String execute(String property, String param);
    List<String> listAllPackages();
    List<String> listPackages(boolean includeSystem);
    UiNode dump(DumpOptions options);
    boolean isFlickSwipeEnabled();
    void startActivity(String packageName, String activity, String waitPackage, String waitActivity, String action, String category, String data, String sData, boolean initInstrument, long timeout);
    boolean waitForPageLoad(String url, long timeout);
    String setElementProperty(String propertyType, String propertyValue);
    com.torlelin.recorder.locator.ElementLocator getElementAt(Point location);
    boolean isAvailable2();
    boolean isAgentBased();
    void startSeleniumApp();
    boolean supportsRecording();
    String getEditTextSelector();
    String getCounterValue(String counterName);
    String formatCounter(String counterName, String counterValue);
    AbstractInputEventHandler getImageAgent();
    String getIconPath();
    List<WebElement> findWebViewElements();
    OperationResult elementAction(String element, int action, int timeout, WebElement wElement);
    boolean hasController();
    void flickSwipe(int startx, int starty, int endx, int endy, int time);
    void applyScreenQuality(int value);
    void setCompressionLevel(int value);
    AppLaunchInfo getForegroundApp();
    boolean isAndroidDevice();
    LocatorConverter createFrameSource(LanguageTranslator translator);
    void setConnection(String option, Boolean isOn);
    boolean isConnectionEnabled(String option);

    /*
     * Settings the controller uses. Devices without them answer false or reject the setting.
     */
    default boolean useElementList(long timeout) { return false; }

    /**
     * isNativeNonInstrumented and supportsNativeNonInstrumented answer false by default, which
     * matches setNativeNonInstrumented refusing the mode; useElementList above likewise ignores
     * its timeout and answers false.
     */
    default boolean isNativeNonInstrumented() { return false; }

    default boolean supportsNativeNonInstrumented() { return false; }

    /**
     * Throws on every call with no cause and the USER_INPUT_ERROR category, so a caller can tell a
     * rejected option from an internal failure; check supportsNativeNonInstrumented before
     * calling.
     */
    default void setNativeNonInstrumented(boolean nonInstrumented) {
        throw new com.torlelin.image.agent.InternalException(null, "This option is not supported on this device",
                com.torlelin.image.agent.InternalException.USER_INPUT_ERROR);
    }
}
