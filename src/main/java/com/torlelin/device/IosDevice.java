/*
 * Declares the operations a controller needs from an iOS device, extending Device: sessions, app
 * info and install checks, view dumps and element lookup, web views and tabs, text entry,
 * monitoring and reboot. Implementations supply the abstract methods. The default methods cover
 * optional features: the queries answer false, and the setters throw an InternalException of type
 * USER_INPUT_ERROR, so a device supports a setting only by overriding it.
 */
package com.torlelin.device;

import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.iphone.IphoneImageAgent;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.ProgressListener;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebElement;

public interface IosDevice extends Device {
	public AbstractDevice getDriver();
	public boolean isReady();
	public boolean isScaleAccepted(double scale);
	public boolean isIos7Plus();
	public double getScale();
	public String getElementValue(UiNode source, WebElement element, int i, String ss, long startMS);
	public void setVersion(String version);

	/**
	 * Results are keyed by AppInfoKey, whose constants carry the app-info query for each property.
	 */
	public Map<AppInfoKey, String> getAppInfo();
	public String getElementName(UiNode dump, int i);
	public int getElementCount(UiNode dump, int i);
	public String getAttribute(UiNode dump, String name);
	public String getSourceValue(UiNode dump, String value);
	public String getNodeValue(UiNode dump, String value);
	public int countElements(UiNode dump);
	/**
	 * Both press methods take the dump the element was found in, an element index and a count.
	 */
	public void pressElement(UiNode dump, Integer i, int count);
	public void pressElementAt(UiNode dump, Integer i, int count, Integer j);
	public boolean isIos9Plus();
	public String getVersion();
	public boolean isAppInstalled(String method, boolean throwException);
	public boolean isNonInstrumentedMode();
	public int getMajorVersion();
	public IphoneImageAgent getImageAgent();
	public void setDebugMode(boolean debug);
	public void setVerbose(boolean verbose);
	/**
	 * Both session methods return an AppLaunchInfo; the timed one also takes a no-wait flag and a
	 * timeout in milliseconds.
	 */
	public AppLaunchInfo openSession(String bundleIdet, boolean noReset, boolean kill);
	public AppLaunchInfo openSessionWithTimeout(String bundleId, boolean noReset, boolean noWait, long timeoutMs);
	public void pushFile(String method) throws IOException;
	public boolean isAnalogRecording();
	public void setAutoRecovery(Boolean val);
	public void setVerboseLogging(Boolean val);
	/**
	 * Returns the view hierarchy as a UiNode tree; dumpWithKnownXpaths also takes a code location
	 * and XPath strings.
	 */
	public UiNode dumpView(DumpOptions dumpOptions);
	public WebElement identifyWebView(String target, int index, String launchUrl);

    String getTextFieldSelector();
    WebElement findElementWithTimeout(String locatorType, String locatorString, int index, long timeout, Rectangle bounds, boolean fullyVisible, Rectangle requiredRect);
    /**
     * Looks up an element inside a web context and returns it as a HybridWebElement, with flags
     * for font adjustment, webview capture and auto-scroll.
     */
    HybridWebElement findWebElement(String webElementContext, int contextIndex, String method, String key, int index, boolean adjustFontSize, Rectangle requiredRect, boolean forceCaptureWebviews, boolean autoScroll);
    void tap();
    void clearText();
    void typeText(String text, ControllerInterface bridge, ImageRegion elementRect);
    String getElementText();
    String getElementAttribute(String element, String attributeName);
    boolean rebootDevice(long timeoutMs);
    UiNode dumpWithKnownXpaths(CodeLocatable codeLoc, String... knownXpaths);
    boolean clearHybridCache(boolean androidHybdrid, boolean iOSHybdrid);
    WebElement findWebView(String target, int index, String launchUrl, UiNode dump);
    boolean clickElement(String contentDesc,String contentDesc2, int index);
    ElementLocator createActionAtPoint(java.awt.Point point);
    List<String> listApplications();
    List<String> listInstalledApplications(boolean includeAll);
    AppLaunchInfo createAppInfo();
    String getElementProperty(String prop, String param);
    int getRowCount(String locator, int extent, boolean onlyVisible);
    /**
     * The two-argument form takes no direct flag; how the two relate is left to each
     * implementation.
     */
    boolean waitForPageLoad(String iframeSelector, long timeout, boolean direct);
    boolean waitForPageLoad(String iframeSelector, long timeout);
    Rectangle getViewportBounds(String xpath, int index);
    String formatStatistic(String type, String value);
    String getMonitorData(String type);
    String getDeviceKey();
    void dismissPopovers();
    void refreshOverlay(DumpTreeOverlay overlay,ProgressListener monitor2);
    List<WebElement> findWebViewElements();
    List<Object> collectWebDumps(boolean full,ProgressListener monitor2);
    boolean waitForDumpReady(long licenseTimeout);
    boolean hasController();
    boolean hasTextInputMethod();
    /**
     * Maps one BridgePort to another.
     */
    BridgePort transform(BridgePort p);
    List<String> listTabIds();
    boolean switchToTab(String tabId);

    /*
     * Settings the controller uses. Devices without them answer false or reject the setting.
     */
    default boolean isDirectTypingAvailable() { return false; }

    /**
     * Answers false unless a device overrides it.
     */
    default boolean isKeyboardConnected() { return false; }

    /**
     * Answers false unless a device overrides it; the matching setter below throws by default.
     */
    default boolean isNonInstrumented() { return false; }

    /**
     * Returns false without searching, and the click flag is ignored.
     */
    default boolean findInNotification(String text, boolean click) { return false; }

    /**
     * Builds a new exception on each call; callers throw it themselves, so each unsupported setter
     * fails with the same user-input error.
     */
    private static RuntimeException notSupported() {
        return new com.torlelin.image.agent.InternalException(null, "This option is not supported on this device",
                com.torlelin.image.agent.InternalException.USER_INPUT_ERROR);
    }

    /**
     * Rejects the setting unless overridden.
     */
    default void setNonInstrumented(boolean nonInstrumented) { throw notSupported(); }

    default void setIosNativeNonInstrumented(boolean nonInstrumented) { throw notSupported(); }

    /**
     * The Boolean-taking setters below also reject any value, null included, unless overridden.
     */
    default void setXcElementTypeInclude(Boolean include) { throw notSupported(); }

    default void setSplitViewDump(Boolean splitView) { throw notSupported(); }
}
