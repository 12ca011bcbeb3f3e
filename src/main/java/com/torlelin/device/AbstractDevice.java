package com.torlelin.device;

import static com.torlelin.image.DeviceControl.notSupported;

import com.torlelin.audio.AudioRegistry;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceCapabilities;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.Resources;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.sync.SyncState;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.LocatorConverter;
import com.torlelin.image.xpath.RegionLookup;
import com.torlelin.imagestudio.DeviceControlListener;
import com.torlelin.imagestudio.DeviceListener;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.audio.AudioLineManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ProgressListener;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComponent;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Common base of the device controllers (Android, iOS, BlackBerry, unsupported): holds the
 * device's description and the state every device shares (status, lock, properties, registered
 * features). The device commands the Controller sends go through members every device has where
 * one serves; a command a device type does not offer answers "This option is not supported on this
 * device", and the device types override what they support.
 */
public abstract class AbstractDevice implements Device {

   protected static final Logger _log = Logger.getLogger(AbstractDevice.class);

   protected DeviceInfo deviceInfo;

   private volatile DeviceStatus state = DeviceStatus.Unknown;
   private volatile Date lastActivity = new Date();
   private volatile long timeout;
   private volatile boolean audioSupported;
   private volatile boolean locked;
   private volatile boolean readOnly;
   private volatile boolean chromeMode;
   private volatile boolean landscape = true;
   private volatile int rotation;
   private volatile int screenQuality;
   private volatile String notes;
   private volatile String tag;
   private volatile DeviceOpenProgress progress;
   private volatile DeviceControlListener settings;
   private volatile SyncState syncState;
   private volatile DeviceHandler handler;
   private final Lock deviceLock = new ReentrantLock();
   private final Map<String, String> properties = new ConcurrentHashMap<>();
   private final Map<DeviceFeature, Object> features = new ConcurrentHashMap<>();
   private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();

   protected AbstractDevice() {
      deviceInfo = new DeviceInfo(null, null, DeviceType.UNKNOWN);
   }

   protected AbstractDevice(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      registerVideoCore();
   }

   /**
    * Resolves an application path for installing: a URL is fetched to a local copy, whose path is
    * returned; a local path comes back as it is.
    */
   public static String getFileHash(String path) {
      return FileUtils.resolveFilePath(path, isTrustIgnored());
   }

   /**
    * True when the "trust.ignore" setting is on: downloaded applications are then taken without
    * checking the server's certificate, and iOS applications are re-signed.
    */
   public static boolean isTrustIgnored() {
      return Boolean.parseBoolean(StudioConfiguration.getInstance().getProperty("trust.ignore"));
   }

   @Override
   public DeviceInfo getDeviceInfo() {
      return deviceInfo;
   }

   /**
    * Takes the screen handler of the device from the factory (none without a factory).
    */
   public void setFactory(DeviceHandlerFactory factory) {
      handler = factory == null ? null : factory.createHandler(this);
   }

   /**
    * The screen handler of the device, null until setFactory gave one.
    */
   public DeviceHandler getDeviceState() {
      return handler;
   }

   /**
    * Takes the screen handler from this factory unless the device has one of its kind, and tells
    * whether its screen is already set up; a handler without a screen (UilessPort, grid mode) has
    * none to open.
    */
   protected boolean isFactoryInitialized(DeviceHandlerFactory factory) {
      if (factory != null && !factory.getHandlerClass().isInstance(handler)) {
         setFactory(factory);
      }
      return handler instanceof UilessPort || handler != null && handler.isScreenReady();
   }

   /**
    * Has the cloud server install one of its applications on this device; keepData unless replaced.
    */
   public AppLaunchInfo installCloudApplication(com.torlelin.imagestudio.app.AppItem app, boolean instrument, boolean replace,
         com.torlelin.device.instrumentation.android.SigningCredentials credentials) {
      com.torlelin.image.agent.cloudserver.CloudServerClient.getInstance().installCloudApplicationById(app.getId(),
            getSerialNumber(), instrument, !replace, credentials);
      return new AppLaunchInfo().setPackageName(app.getPackageName()).setVersion(app.getVersionName());
   }

   @Override
   public String getSerialNumber() {
      return deviceInfo == null ? null : deviceInfo.getSerialNumber();
   }

   @Override
   public String getDeviceName() {
      return deviceInfo == null ? null : deviceInfo.getName();
   }

   @Override
   public String getFullName() {
      return deviceInfo == null ? null : deviceInfo.description();
   }

   @Override
   public DeviceType getDeviceType() {
      return deviceInfo == null ? null : deviceInfo.getDeviceType();
   }

   @Override
   public DeviceCategory getDeviceCategory() {
      return deviceInfo == null ? null : deviceInfo.getCategory();
   }

   @Override
   public String getDeviceModel() {
      return deviceInfo == null ? null : deviceInfo.getModel();
   }

   @Override
   public String getModelCode() {
      return getDeviceModel();
   }

   @Override
   public boolean isEmulator() {
      return deviceInfo != null && deviceInfo.isEmulator();
   }

   @Override
   public boolean isAssertElementIdle() {
      return isEmulator();
   }

   @Override
   public boolean isSecured() {
      return deviceInfo != null && deviceInfo.isAgentSecured();
   }

   @Override
   public boolean isReserved() {
      return deviceInfo != null && deviceInfo.isReserved();
   }

   /**
    * Only reports the reservation; the flag asks for nothing more here.
    */
   @Override
   public boolean tryReserve(boolean b) {
      return isReserved();
   }

   /**
    * DeviceInfo.setUsable keeps the usable flag with the reservation.
    */
   @Override
   public boolean isUsable() {
      return isReserved();
   }

   @Override
   public void setDeviceState(DeviceStatus status) {
      this.state = status;
   }

   @Override
   public DeviceStatus getState() {
      return state;
   }

   @Override
   public String getStatusText() {
      return state == null ? null : state.getStatusName();
   }

   @Override
   public boolean isOnline() {
      return state != null && state != DeviceStatus.Offline && state != DeviceStatus.Unknown;
   }

   @Override
   public boolean isConnected() {
      return isOnline();
   }

   @Override
   public boolean isReady() {
      return state == DeviceStatus.Ready || state == DeviceStatus.Open;
   }

   @Override
   public boolean isAvailable() {
      return isReady() && !isBusy();
   }

   @Override
   public boolean isBusy() {
      return false;
   }

   @Override
   public boolean isBusy(long maxIdleTime) {
      return isBusy();
   }

   @Override
   public boolean isIdle() {
      return !isBusy();
   }

   @Override
   public Date getLastActivityDate() {
      return lastActivity;
   }

   /**
    * Milliseconds since the last activity.
    */
   @Override
   public long getIdleTime() {
      Date last = getLastActivityDate();
      return last == null ? 0 : System.currentTimeMillis() - last.getTime();
   }

   @Override
   public void setTimeout(long l) {
      this.timeout = l;
   }

   public long getCommandTimeout() {
      return timeout;
   }

   /**
    * Drops a leading chromebeta:, chrome: or safari: that picks the browser for a launch.
    */
   protected String stripBrowserPrefix(String url) {
      for (String prefix : new String[] { "chromebeta:", "chrome:", "safari:" }) {
         if (url.toLowerCase().startsWith(prefix)) {
            return url.substring(prefix.length());
         }
      }
      return url;
   }

   /**
    * An address given without a scheme, such as "example.com", gets http://.
    */
   protected String normalizeUrl(String url) {
      return url.isEmpty() || url.contains("://") ? url : "http://" + url;
   }

   protected boolean isValidUri(String url) {
      try {
         return url != null && new java.net.URI(url).getScheme() != null;
      } catch (java.net.URISyntaxException e) {
         return false;
      }
   }

   /**
    * A web address the browser can open: http or https.
    */
   protected boolean isSupportedUrl(String url) {
      String lower = url.toLowerCase();
      return lower.startsWith("http://") || lower.startsWith("https://");
   }

   protected boolean isChromeUrl(String url) {
      return url.toLowerCase().startsWith("chrome:");
   }

   /**
    * Polls document.readyState in the web view that the selector picks until it is complete; false
    * when the timeout passes first.
    */
   public boolean waitForPageLoad(String iframeSelector, long timeout, boolean direct) {
      long end = System.currentTimeMillis() + timeout;
      do {
         String state = com.torlelin.utils.JSResult.createJSResult(
               executeScript(iframeSelector, 0, HybridWebElement.getReadyState(), timeout)).getResult();
         if (PageReadyState.COMPLETE.toString().equals(state)) {
            return true;
         }
         com.torlelin.utils.ThreadUtils.sleep(500);
      } while (System.currentTimeMillis() < end);
      return false;
   }

   /**
    * Whether the device supports audio (the cloud server's audio support, or an audio line found
    * for it); isAudioSupported answers it.
    */
   @Override
   public void setAudioSupported(boolean audioSupported) {
      this.audioSupported = audioSupported;
   }

   @Override
   public void pauseRecording() {
   }

   @Override
   public void resumeRecording() {
   }

   @Override
   public boolean isLocked() {
      return locked;
   }

   @Override
   public void setLocked(boolean b) {
      this.locked = b;
   }

   @Override
   public boolean isUnlocked() {
      return !isLocked();
   }

   @Override
   public void setReadOnly(boolean readOnlyMode) {
      this.readOnly = readOnlyMode;
   }

   @Override
   public boolean isChromeMode() {
      return chromeMode;
   }

   @Override
   public void setChromeMode(boolean b) {
      this.chromeMode = b;
   }

   @Override
   public boolean isLandscape() {
      return landscape;
   }

   @Override
   public void setAssertElementIdle(boolean b) {
      this.landscape = b;
   }

   @Override
   public int getRotation() {
      return rotation;
   }

   @Override
   public void setChromeLoadTimeout(int i) {
      this.rotation = i;
   }

   @Override
   public int getScreenQuality() {
      return screenQuality;
   }

   @Override
   public void setScreenQuality(int quality) {
      this.screenQuality = quality;
   }

   @Override
   public String getNotes() {
      return notes;
   }

   @Override
   public void setNotes(String s) {
      this.notes = s;
   }

   @Override
   public void setTag(String s) {
      this.tag = s;
   }

   @Override
   public void setProgress(DeviceOpenProgress progress) {
      this.progress = progress;
   }

   /**
    * The record of the steps of opening the device, started for the device type on first use
    * unless setProgress gave one.
    */
   @Override
   public DeviceOpenProgress getScreenRecorder() {
      if (progress == null) {
         progress = new DeviceOpenProgress(getDeviceType());
      }
      return progress;
   }

   @Override
   public void setSettings(DeviceControlListener deviceControlListener) {
      this.settings = deviceControlListener;
   }

   @Override
   public void setConfig(SyncState info) {
      this.syncState = info;
   }

   public void setSyncState(SyncState state) {
      setConfig(state);
   }

   @Override
   public Lock getDeviceLock() {
      return deviceLock;
   }

   /**
    * A value set with setDeviceProperty wins; otherwise the device setting from the project or the
    * configuration is read.
    */
   @Override
   public String getDeviceProperty(String property) {
      String value = properties.get(property);
      if (value != null || deviceInfo == null) {
         return value;
      }
      return DeviceUtils.readDeviceSetting(deviceInfo, property, false);
   }

   @Override
   public void setDeviceProperty(String name, String value) {
      if (value == null) {
         properties.remove(name);
      } else {
         properties.put(name, value);
      }
   }

   /**
    * Turns a connection option (such as "wifi") of the device on or off; the device types that have
    * them override it.
    */
   @Override
   public void setOption(String optionDescription, Boolean optionValue) {
      throw notSupported();
   }

   @Override
   public boolean isOptionEnabled(String optionDescription) {
      throw notSupported();
   }

   /**
    * Registers the handler of an optional ability (such as LOCATION), which supports then reports.
    */
   protected void registerFeature(DeviceFeature feature, Object handler) {
      features.put(feature, handler);
   }

   protected void setFeatureListener(DeviceFeature feature, Object handler) {
      registerFeature(feature, handler);
   }

   @Override
   public boolean supports(DeviceFeature feature) {
      return features.containsKey(feature);
   }

   public void addDeviceListener(DeviceListener listener) {
      deviceListeners.add(listener);
   }

   /**
    * Marks the device offline and tells the device listeners that it is gone.
    */
   @Override
   public void disconnect() {
      setDeviceState(DeviceStatus.Offline);
      for (DeviceListener listener : deviceListeners) {
         listener.onDeviceDisconnected(getSerialNumber());
      }
   }

   /**
    * Registers the video recorder of this device once, so DialogRegistry finds it by serial number.
    */
   public void registerVideoCore() {
      if (DialogRegistry.getInstance().find(getSerialNumber(), DialogKey.VideoCore) == null) {
         DialogRegistry.getInstance().register(this, DialogKey.VideoCore, new VideoRecorder(this));
      }
   }

   /**
    * The size of the device's screen image.
    */
   @Override
   public Dimension getPhysicalScreenSize() {
      java.awt.image.BufferedImage image = getScreen(false).getImage();
      return new Dimension(image.getWidth(), image.getHeight());
   }

   @Override
   public Dimension getScreenSize() {
      return getPhysicalScreenSize();
   }

   /**
    * The screen description, as getDisplayInfo gives it.
    */
   public Screen getScreenInfo() {
      return getDisplayInfo();
   }

   /**
    * Runs an operation on a dumped element; the device types override it.
    */
   public OperationResult performOperation(UiNode node, OperationType type, String... args) {
      return null;
   }

   public OperationResult invokeOperation(UiNode node, OperationType type, String... args) {
      return performOperation(node, type, args);
   }

   @Override
   public OperationResult executeOperation(UiNode uiNode, OperationType operationType, String... commands) {
      return performOperation(uiNode, operationType, commands);
   }

   @Override
   public UiNode dumpHierarchy(CodeLocatable codeLocatable, String... dumpTypes) {
      return null;
   }

   public UiNode captureDump(CodeLoc codeLoc, String... dumpTypes) {
      return dumpHierarchy(codeLoc, dumpTypes);
   }

   @Override
   public UiNode getDumpRoot(CodeLocatable codeLocatable, String... dumpTypes) {
      return dumpHierarchy(codeLocatable, dumpTypes);
   }

   public void selectIndexed(String locator, String value, int index) {
   }

   @Override
   public void closeKeyboard() {
   }

   public void dismissKeyboard() {
      closeKeyboard();
   }

   /**
    * Taps count times at x, y (or on the located element), intervalms apart: the device's click.
    */
   @Override
   public void tapRepeat(String locator, int locatorIndex, int x, int y, int count, boolean isNative, int intervalms) {
      click(locator, locatorIndex, x, y, count, isNative, intervalms);
   }

   public void sendTap(String locator, int locatorIndex, int x, int y, int count, boolean isNative, int intervalms) {
      tapRepeat(locator, locatorIndex, x, y, count, isNative, intervalms);
   }

   /**
    * Sends keys or a special key such as {HOME}; the device types that type override it.
    */
   public void performAction(String action, String logName, int delay, boolean isNative, int pressLength, int numberOfFingers) {
      throw notSupported();
   }

   public void setLogName(String logName) {
   }

   public void setInstrumentFlag(boolean instrument) {
   }

   public boolean isRecording() {
      return false;
   }

   public boolean isNativeWebView() {
      return false;
   }

   public void attachOverlay(DumpTreeOverlay overlay, ProgressListener listener) {
   }

   public String getHybridContent(String locator, int index, long timeout) {
      return null;
   }

   public WebElement getWebView(String locator, int index, String locatorType) {
      return null;
   }

   public WebElement getWebViewFromDump(String dump, int index, String locatorType, UiNode root) {
      return null;
   }

   public String runJavaScriptOnWebView(WebElement webView, int index, String script, long timeout) {
      return null;
   }

   /** Brings the device to a usable state before it is used; resetState does it. */
   @Override
   public void resetDevice() { resetState(); }

   @Override
   public void unlockDevice() {}

   @Override
   public void handleAuthentication(MockAuthenticationResponse response, int code) { throw notSupported(); }

   @Override
   public void resetState() {}

   @Override
   public ElementCoordinates getDeviceSettings() { return coordinates; }

   private final ElementCoordinates coordinates = new ElementCoordinates(this);

   @Override
   public boolean captureRegion(Rectangle rect, RegionLookup lookup, boolean shouldCompress) { return false; }

   @Override
   public AppLaunchInfo launchApp(String app, boolean instrument) { return null; }

   @Override
   public AppLaunchInfo launchAppWithTimeout(String app, boolean instrument, long timeout) { return null; }

   @Override
   public boolean uninstallApp(String app, boolean flag) { return false; }

   @Override
   public void executeCommand(String command, CommandParams p) {}

   /** The web view locator after ";__webview=" in a selector, or null when it has none. */
   protected static String extractWebviewSuffix(String selector) {
      int i = selector == null ? -1 : selector.indexOf(";__webview=");
      return i < 0 ? null : selector.substring(i + ";__webview=".length());
   }

   /**
    * A "cloud:NAME" or "cloud:NAME:VERSION" id is turned into the package (bundle id) that the cloud
    * server holds for that application; any other id is returned as it is.
    */
   protected String resolvePackageName(String packageOrAppId) {
      if (packageOrAppId == null || !packageOrAppId.startsWith("cloud:")) return packageOrAppId;
      String[] app = packageOrAppId.substring("cloud:".length()).split(":", 2);
      return com.torlelin.image.agent.cloudserver.CloudServerClient.getInstance().getBundleId(app[0], app.length > 1 ? app[1] : null);
   }

   /**
    * Has the cloud server uninstall one of its applications; true once it was asked.
    */
   public boolean uninstallCloudApp(String app, boolean forAllUsers) {
      com.torlelin.image.agent.cloudserver.CloudServerClient.getInstance().uninstallCloudApplication(app, null, forAllUsers);
      return true;
   }

   /** Releases what a device left running for a test; nothing by default. */
   public void cleanup() {}

   @Override
   public void close() {}

   @Override
   public void startSession() {}

   @Override
   public void endSession() {}

   @Override
   public DeviceLogger getInputController() { return new DeviceLoggerAdapter(this); }

   @Override
   public double getScreenScale() { return 1; }

   @Override
   public RecorderWindow getProxySettings() { return null; }

   public com.torlelin.recorder.Recorder createRecorder() { return new imagestudio.panels.DevicePanelRecorder(this); }

   @Override
   public String getPlatformName() { return null; }

   @Override
   public boolean hasFeature(String code) {
      // The id by name, such as "adb:<name>" (DeviceInfo.toString()).
      return code != null && code.equalsIgnoreCase(deviceInfo.toString());
   }

   @Override
   public boolean isPackageInstalled(String bundleId) {
      // The id by serial number, such as "adb:<serial>" or "ios:<udid>".
      return bundleId != null && bundleId.equalsIgnoreCase(deviceInfo.getConnectionString(deviceInfo.getSerialNumber()));
   }

   @Override
   public boolean lockControl(Object session, boolean b) { return false; }

   @Override
   public Object getControlObject() { return null; }

   @Override
   public boolean openScreen() throws Exception { return false; }

   @Override
   public KeyEventHandler getReporter() { return null; }

   @Override
   public boolean sendKey(KeyEvent e) { return false; }

   @Override
   public Object getElementAt(Point point, UiNode root) { return null; }

   private volatile int maxTextSize;

   /** The longest text a web dump keeps (HybridWebElement's sizeOfString); 0 keeps it whole. */
   @Override
   public int getMaxTextSize() { return maxTextSize; }

   @Override
   public void setMaxTextSize(int size) { maxTextSize = size; }

   @Override
   public Object findElementAt(Point point) { return null; }

   @Override
   public List<Object> collectLogs(boolean b, ProgressListener progress) { return null; }

   @Override
   public int getDumpSizeBudget() { return 0; }

   @Override
   public void releaseResources() {}

   @Override
   public boolean isRooted() { return false; }

   @Override
   public String getLog() { return null; }

   @Override
   public boolean isPrepared() { return false; }

   @Override
   public void waitForReady() {}

   @Override
   public InetAddress getInetAddress() { return null; }

   @Override
   public String getAgentId() { return null; }

   @Override
   public UiNode getDump(long timeout, long lastDumpTime) { return null; }

   @Override
   public JavaScriptUtils getImageMatch(Object context, UiNode root, int i) { return null; }

   /** Whether the device is connected by USB (not over the network). */
   @Override
   public boolean isProcessing() { return !deviceInfo.isWifiConnected(); }

   @Override
   public boolean isDebugMode() { return isReady(); }

   @Override
   public boolean hasApp(String string) { return false; }

   @Override
   public Object getStream() { return null; }

   @Override
   public String getNameFor(ProjectProperty nameProperty) { return nameProperty.validateOrGetDefaultStringValue(getDeviceProperty(nameProperty.toString())); }

   @Override
   public boolean isActive() { return false; }

   @Override
   public void restartAgent() {}

   @Override
   public boolean isAudioSupported() { return audioSupported; }

   @Override
   public int getPropertyIndex(ProjectProperty nameProperty) { return nameProperty.validateOrGetDefaultIntegerValue(getNameFor(nameProperty)); }

   @Override
   public Object getNativeHandle() { return null; }

   @Override
   public boolean canHandle(HardwareKey create) { return false; }

   @Override
   public boolean canHandleAll(HardwareKey create) { return false; }

   @Override
   public boolean canRecord(HardwareKey create) { return false; }

   @Override
   public Pair<LicenseFeature, String> getLicenseInfo() { return null; }

   @Override
   public void flushBuffers() {}

   @Override
   public int getCurrentScreenQuality() { return getScreenQuality(); }

   @Override
   public UiNode getCurrentDump() { return null; }

   @Override
   public int getChromeLoadTimeout() { return 0; }

   /** The device's configured Chrome load timeout; a device without one gives -1. */
   public int getDefaultChromeLoadTimeout() { return -1; }

   /** Whether the device offers a feature; a device without some of them says no. */
   public boolean isFeatureSupported(long feature) { return true; }

   @Override
   public int getCaptureScreenQuality() { return 0; }

   /** The device's current screen quality, which capture restores. */
   @Override
   public int getScreenQualityToRestore() { return getCurrentScreenQuality(); }

   private volatile String audioFile;

   /** The device's audio line from the audio settings (AudioLineManager): in records, out plays. */
   private String getAudioLine(boolean in) {
      return in ? AudioLineManager.INSTANCE.getDeviceInline(getSerialNumber()) : AudioLineManager.INSTANCE.getDeviceOutline(getSerialNumber());
   }

   /** The audio line a command plays or records on; a device without one does not offer audio. */
   private String requireAudioLine(boolean in) {
      String line = getAudioLine(in);
      if (line == null) {
         throw notSupported();
      }
      return line;
   }

   /** Plays the audio file on the device's out line. */
   @Override
   public void startAudioPlay(String path) { AudioRegistry.getInstance().startPlayback(requireAudioLine(false)).playFile(new File(path)); }

   @Override
   public boolean isPlayingAudio() { return AudioRegistry.getInstance().isPlaying(getAudioLine(false)); }

   @Override
   public boolean isRecordingAudio() { return AudioRegistry.getInstance().isRecording(getAudioLine(true)); }

   @Override
   public void stopAudioPlay() { AudioRegistry.getInstance().stopPlayback(requireAudioLine(false)); }

   /** Stops the recording of the device's in line and gives the file startAudioRecording writes. */
   @Override
   public String getAudioFile() {
      String line = requireAudioLine(true);
      if (AudioRegistry.getInstance().isRecording(line)) {
         AudioRegistry.getInstance().stopRecording(line);
      }
      return audioFile;
   }

   @Override
   public void setBrightness(int value) {}

   @Override
   public boolean isBrowserSupported() { return false; }

   /** Records the device's in line to the file: MP3, FLAC or otherwise WAV by its extension. */
   @Override
   public void startAudioRecording(String audioPath) {
      AudioRegistry.getInstance().getRecorder(requireAudioLine(true)).startRecording(new File(audioPath));
      audioFile = audioPath;
   }

   @Override
   public String getValueOf(String key) { return null; }

   @Override
   public String getFirmware() { return null; }

   @Override
   public String getBuildId() { return null; }

   @Override
   public JComponent getDeviceScreen() { return null; }

   /** The window of a device is its screen. */
   @Override
   public Rectangle getWindowBounds(String windowName) { return getDeviceRectangle(); }

   @Override
   public boolean isWindowOpen(String windowName) { return false; }

   /**
    * Types the text (or a special key such as {HOME}) on the device through performAction;
    * keyToKeyDelay is the time between the keys.
    */
   @Override
   public void sendKeys(String text, String windowName, int windowId, boolean activate, int keyDelay, int keyToKeyDelay) {
      performAction(text, windowName, keyDelay, false, keyToKeyDelay, 0);
   }

   /**
    * Clicks count times at x, y (or on the located element), interval apart; an interval of 2000
    * is a long click. The device types that touch override it.
    */
   @Override
   public void click(String locator, int index, int x, int y, int count, boolean isNative, int interval) { throw notSupported(); }

   @Override
   public void setPickerValue(com.torlelin.device.dump.UiNode uiNode, int operation, String value, int windowId) {}

   /** A force touch at x, y; the devices that sense pressure override it. */
   @Override
   public void performGesture(int x, int y, int touchDelay, int pressure, int angle, int rotation, int duration) { throw notSupported(); }

   @Override
   public void pressAt(int x, int y) {}

   @Override
   public void doubleTapAt(int x, int y) {}

   @Override
   public void longPressAt(int x, int y) {}

   @Override
   public void touchUp() { throw notSupported(); }

   @Override
   public void touchDown(Point touchPoint) { throw notSupported(); }

   @Override
   public Point getCursorPosition() { return cursorPosition; }

   private volatile Point cursorPosition;

   /**
    * The point of the last touch down; null once the touch is released.
    */
   public void setCursorPosition(Point point) { cursorPosition = point; }

   public boolean hasLastTouchDown() { return cursorPosition != null; }

   @Override
   public boolean isTouching() { return hasLastTouchDown(); }

   /** Drags from one point to another after the start delay; the device types that touch override it. */
   @Override
   public void drag(int startDelay, int startX, int startY, int endX, int endY, long duration) { throw notSupported(); }

   @Override
   public Rectangle getBoundsOf(String text, int index) { return getWindowBounds(text); }

   @Override
   public int getActiveWindowId() { return 0; }

   /** The whole screen of the device. */
   @Override
   public Rectangle getDeviceRectangle() { return new Rectangle(getScreenSize()); }

   /** The full-quality screen: the screen getScreen captures in full. */
   @Override
   public com.torlelin.device.screen.Screen getDisplayInfo() { return getScreen(true); }

   @Override
   public void setWindowPosition(String windowName, int instanceNumber, int left, int top, int delay) { throw notSupported(); }

   @Override
   public ArrayList<String> listDeviceNames() { return null; }

   @Override
   public void maximizeWindow(String windowName, int delay) { throw notSupported(); }

   @Override
   public String runProgram(String fileName, String arguments) { return null; }

   @Override
   public void setApplicationTitle(String newTitle) {}

   @Override
   public boolean accept(String windowId) { return false; }

   @Override
   public void sendText(String text, String windowName, int pressDelay, boolean withReturn) {}

   @Override
   public void openDevice() {}

   @Override
   public void closeDevice() {}

   @Override
   public void closeDeviceReflection() {}

   /** Reboots the device and waits up to timeout for it to come back. */
   @Override
   public boolean waitForDevice(long timeout) { return rebootDevice(timeout); }

   @Override
   public DeviceKind getOriginator() { return null; }

   @Override
   public com.torlelin.device.dump.UiNode dumpUi(CodeLocatable codeLocatable, String... operationIds) { return dumpHierarchy(codeLocatable, operationIds); }

   @Override
   public com.torlelin.device.dump.UiNode dumpScreen(DumpOptions options) { return null; }

   @Override
   public AppLaunchInfo getAppInfo(String appPath, boolean isVerbose) { return null; }

   /** The applications installed on the device; the device types that list them override it. */
   @Override
   public List<String> listAllFeatures() { throw notSupported(); }

   @Override
   public List<String> listFeatures(boolean isVerbose) { return null; }

   @Override
   public WebDriver getWebDriver() { return null; }

   @Override
   public WebElement findElement(String operation, String applicationName, int deviceTimeout, long implicitTimeout, boolean createCache) { return null; }

   @Override
   public void setWifiEnabled(boolean enable) {}

   @Override
   public void clearState() {}

   @Override
   public void flushState() {}

   @Override
   public void setProfile(String profile) {}

   @Override
   public void stopRecording() {}

   @Override
   public void setFilter(String filter) {}

   @Override
   public void startRecording() {}

   @Override
   public DeviceCapabilities getCapabilities(boolean detectedFeaturesByMode) { return null; }

   @Override
   public void setPreference(String preferenceData) {}

   @Override
   public String getSettingValue(String settingName) { return null; }

   @Override
   public void registerCommandHandler(String commandName, CommandParams params) {}

   @Override
   public WebElement findElementInArea(String operation, String applicationName, int waitTimeoutMillis, long elementId, Rectangle dimensions, boolean isClickable, Rectangle queryRect) { return null; }

   @Override
   public List<WebElement> findElements(String xpath, String elementId) { return null; }

   @Override
   public void prepareDevice() {}

   @Override
   public void releaseDevice() {}

   @Override
   public void attachController(String controllerPath, ControllerInterface controllerInterface, DeviceCapabilities location) {}

   @Override
   public String getAppInfo(String artifactPath, String version) { return null; }

   @Override
   public String getPropertyValue(String category, String key) { return null; }

   @Override
   public boolean isAppInstalled(String packageName, boolean includeSystemApps) { return false; }

   /**
    * The "device.os", "device.version" and "device.category" properties, as the device list shows
    * them; the device types answer other names.
    */
   @Override
   public String getProperty(String agent) {
      switch (String.valueOf(agent).toLowerCase()) {
         case "device.os": return DeviceInfoMapper.fromDevice(this).getOs();
         case "device.version": return DeviceInfoMapper.fromDevice(this).getVersion();
         case "device.category": return String.valueOf(getDeviceCategory());
         default: return null;
      }
   }

   @Override
   public void applicationClearData(String appId) { throw notSupported(); }

   @Override
   public boolean applicationClose(String appIdentifier) { return false; }

   @Override
   public boolean isAppRunning(String activityName, String packageName, int targetPort) { return false; }

   @Override
   public void setMonitorTestState(String state) {}

   @Override
   public String pullFile(String outputPath, int dwDelay, String pathOnDevice, long fileId) { return null; }

   /** Waits up to timeout for the web page in the web view that the selector picks to load. */
   @Override
   public boolean isProcessRunning(String iframeSelector, long timeout) { return waitForPageLoad(iframeSelector, timeout, true); }

   @Override
   public String getElementAttribute(WebElement elementId, int priority, String key, long searchTime) { return null; }

   /** The web view a WEB zone command reads; the device types with web views override it. */
   @Override
   public WebElement findElementByIndex(String elementIndex, int value, String operation) { throw notSupported(); }

   @Override
   public WebElement findElementInDump(String nodeId, int startIndex, String xpath, com.torlelin.device.dump.UiNode uiNode) { return null; }

   /** Counts the method=value elements in the web view findElementByIndex finds, as WebElementNode asks a web view. */
   @Override
   public int countElements(String webView, int index, String method, String value) { return webElementIn(webView, index, method, value, 0, false).getElementCount(); }

   @Override
   public int countElementsInArea(String webView, int index, String method, String value, Rectangle area) { return webElementIn(webView, index, method, value, 0, false).getElementCountIn(area); }

   private HybridWebElement webElementIn(String webView, int index, String method, String value, int elementIndex, boolean adjustFontSize) {
      HybridWebElement element = new HybridWebElement(this, method, value, elementIndex, findElementByIndex(webView, index, null), adjustFontSize);
      element.setChrome(isChromeMode());
      return element;
   }

   @Override
   public WebElement findElementByText(String operation, int x1, String text, String fontName, int fontSize, boolean include) { return null; }

   /** The WEB zone lookup: element number index of method=value in the web view findElementByIndex finds, located on screen or within the area. */
   @Override
   public WebElement findElementWithOptions(String webView, int webViewIndex, String method, String value, int index, boolean adjustFontSize, Rectangle area, boolean forceCapture, boolean autoScroll) {
      HybridWebElement element = webElementIn(webView, webViewIndex, method, value, index, adjustFontSize);
      element.setAutoScroll(autoScroll);
      if (area == null) {
         element.getLocation();
      } else {
         element.getLocations(area, forceCapture, index);
      }
      return element;
   }

   /** Selects the option in the HTML select method=value of the web view findElementByIndex finds. */
   @Override
   public void selectOption(String webViewId, int index, String method, String value, String option, Integer timeout) {
      JSResult result = JSResult.createJSResult(sendCommand(findElementByIndex(webViewId, index, null), 0,
            HybridWebElement.initScript(this, "*", method, "select", value, 0, option, isChromeMode()).toString(), timeout));
      if (!result.isSucceed()) {
         throw new InternalException(null, result.getMessage(), InternalException.OPERATION_FAILURE);
      }
   }

   @Override
   public boolean checkElementState(String elementId, boolean newState, boolean longPress) { return false; }

   @Override
   public String readDeviceFile(String path, int timeout, long pTimeout) { return null; }

   @Override
   public void writeLog(String pattern, int times, String cause, long priority) {}

   @Override
   public void pushFile(String pattern, int mm, String packageName, String operation, long pt) {}

   @Override
   public void executeShell(String pattern, int s, String s1, String s2, String s3, long pt) {}

   @Override
   public void sendIntent(String pattern, int s, String s1, String s2, String s3, long pt) {}

   @Override
   public void sendBroadcast(String pattern, int s, String s1, String s2, String s3, long pt) {}

   @Override
   public void sendKeyEvent(String pattern, int defaultTimeout, String s, String s1, long pt) {}

   @Override
   public void sendTouchEvent(String pattern, int defaultTimeout, String paramValue, String elementPos, int s, int e, long pt) {}

   @Override
   public boolean isScreenRotated(boolean hasVertical, boolean hasHorizontal) { return false; }

   @Override
   public void clearDeviceLog() {}

   @Override
   public void setRedToBlue(boolean val) { throw notSupported(); }

   /** The last SMS received within the timeout; the device types that read SMS override it. */
   @Override
   public String getLogEntry(long timeout) { throw notSupported(); }

   /** All SMS on the device; the device types that read SMS override it. */
   @Override
   public String[] getRecentLogs(long timeout) { throw notSupported(); }

   /** The values of wheel index of the picker; the device types with pickers override it. */
   @Override
   public String[] getPickerValues(com.torlelin.device.dump.UiNode picker, int index) { throw notSupported(); }

   @Override
   public void clearAllSms() { throw notSupported(); }

   @Override
   public void displayTmpRectangle(Rectangle rect) {}

   @Override
   public double displayTmpArrow(Point start, Point end, boolean arrow, boolean zoomWithArrow) { return 0; }

   @Override
   public void displayTmpSight(Point point, int position, int radius) {}

   @Override
   public String getLogPath() { return null; }

   @Override
   public String getBuildInfo(String infoId) { return null; }

   @Override
   public String getDeviceProperty(String pattern, String params) { return null; }

   @Override
   public void startMonitor(String target) {}

   @Override
   public String getCurrentActivity() { return null; }

   @Override
   public String getCurrentPackage() { return null; }

   @Override
   public void waitIdle(long timeout) {}

   @Override
   public void setScreenMode(ScreenRunMode mode) {}

   @Override
   public boolean pinch(boolean isZoomIn, int centerX, int centerY, int distance, boolean trueLog) { return false; }

   /** Sends the location through the device's registered LOCATION controller. */
   @Override
   public void setLocation(com.torlelin.utils.GeoLocation location) { getLocationController().setLocationListener(location); }

   @Override
   public void clearLocation() { getLocationController().clearLocation(); }

   private LocationController getLocationController() {
      if (!supports(DeviceFeature.LOCATION)) {
         throw notSupported();
      }
      return (LocationController) features.get(DeviceFeature.LOCATION);
   }

   @Override
   public void shake() { throw notSupported(); }

   /** The number of rows of the list or table named; the device types that count them override it. */
   @Override
   public int getElementCount(String elementName, int index, boolean allVisible) { throw notSupported(); }

   @Override
   public OperationResult performOnElement(String operation, int timeout, int mode, WebElement webElement) { throw notSupported(); }

   @Override
   public List<WebElement> getAllElements() { return null; }

   @Override
   public boolean isSupported() { return false; }

   @Override
   public void setImageQuality(int quality) {}

   @Override
   public void setRefreshRate(int freq) {}

   @Override
   public void setScreenRefresh(int rate) { throw notSupported(); }

   @Override
   public void setFlickSwipe(boolean enable) { throw notSupported(); }

   @Override
   public void performCommand(int commandType, int param1, int param2, int param3, int param4) {}

   @Override
   public double getScaleX() { return 1; }

   @Override
   public double getScaleY() { return 1; }

   @Override
   public AppLaunchInfo getDefaultDeviceInfo() { return null; }

   @Override
   public void simulateCapture(String machineUrl) throws FileNotFoundException {}

   @Override
   public LocatorConverter createController(LanguageTranslator capabilities) { return createFrameSource(capabilities); }

   /** Turns locators into xpath; Android devices add the native keys (AdbDevice). */
   public LocatorConverter createFrameSource(LanguageTranslator translator) { return new com.torlelin.image.xpath.BaseLocatorConverter(translator); }

   /** Starts an activity of an application; the device types that have activities override it. */
   @Override
   public void installAndLaunch(String packageName, String activity, String waitPackage, String waitActivity, String action, String category, String data, String sData, boolean initInstrument, long timeout) { throw notSupported(); }

   @Override
   public String getCurrentBrowserTabId() { return null; }

   @Override
   public List<String> getBrowserTabIds() { return null; }

   @Override
   public boolean closeBrowserTab(String tabId) { return false; }

   /** The device's screen, captured by its input handler. */
   @Override
   public Screen getScreen(boolean includeStatusBar) {
      KeyEventHandler handler = getReporter();
      if (handler == null) {
         throw notSupported();
      }
      return handler.captureScreen(includeStatusBar);
   }

   /** Sets how often the device's resource monitor samples, in milliseconds. */
   @Override
   public void setMonitorPollingInterval(int interval) {
      com.torlelin.monitor.DeviceMonitorManager.getInstance().getMonitor(getSerialNumber()).setPollInterval(interval);
   }

   // Declared for the device types, which override them; these defaults answer null, false or 0 and do nothing.

   public boolean hasFeature2(String featureName) { return false; }

   public void performGesture(String profile, String gestureName, int percentOverScreen, boolean checkExists, int partsCount, int timeDeltaMs) {}

   public void performTouch(String profile, int type, int initialX, int initialY, int eventParam, boolean checkExist, int index) {}

   public Rectangle getElementBounds(String locator, int index) { return null; }

   public int getIndex2() { return 0; }

   public void performSwipe(String profile, int direction, int duration, int force, int percentOverScreen) {}

   public void setValue(String locator, int index) {}

   public String getProperty2(String propertyName, String param) { return null; }

   public void report(String reporterName, String command, int id, boolean flag) {}

   public boolean isConnected3() { return false; }

   public boolean isReady(long timeout) { return false; }

   public void onStart() {}

   public void onStop() {}

   public void attachController(String resourceRoot, ControllerInterface controller, Resources resources) {}

   public String getStatus() { return null; }

   public String getDeviceInfo2(String infoType, String method) { return null; }

   public String getDeviceDetails(String deviceName, String method) { return null; }

   public boolean isLocked3() { return false; }

   public boolean installApp(String file, String name, int appType) { return false; }

   public String readText(String locator, int index, String locatorType, long timeout) { return null; }

   public boolean waitForApp(String bundleId, long timeoutInSec) { return false; }

   public String readElementText(WebElement element, int index, String locatorType, long timeout) { return null; }

   public WebElement findElement(String path, int timeout, String locatorType) { return null; }

   public void onReset() {}

   public String getLogLine(long regexPtr) { return null; }

   public String[] getLogLines(long regexPtr) { return null; }

   public boolean isBusy2() { return false; }

   public String getSerialNumber2() { return null; }

   public String getAppVersion(String bundleId) { return null; }

   public String getSetting(String set, String param) { return null; }

   public String getModel() { return null; }

   public OperationResult captureScreen(UiNode hier, OperationType operation, String... params) { return null; }

   public void moveTo(int x, int y) {}

   public void clickAt(int mouseButton, int clicks) {}

   public void onUnlock() {}

   public boolean isEnabled() { return false; }

   public boolean isInitialized() { return false; }

   public AbstractInputEventHandler getAgent() { return null; }

   public List<WebElement> getElements() { return null; }

   public OperationResult tapElement(String locator, int index, int tries, WebElement base) { return null; }

   protected boolean isTimedOut(long lastAccess) { return false; }

   public boolean isWaiting() { return false; }

}
