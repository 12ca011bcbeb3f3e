/*
 * Controls an iOS device for the image agent: touches, keys, hardware buttons, orientation and app
 * launches go either as binary command frames over a bridge socket or through an IosDevice UI
 * automation object, and screen frames from a screenshot client are stored in a shared capture
 * image. connect starts an InstrumentationClient thread and, for some devices, a
 * ConnectionWatchdog. getScreenshotClient picks a remote-agent, streaming or native screenshot
 * provider and installs a ScreenCaptureHandler as its listener. Input methods pick a path first:
 * tryInstrumentation gates the socket path and the instrumented flag gates the automation path,
 * while coordinates go through the IPhoneModel chosen from the last frame's size. Several fields
 * are polled in wait loops while other code sets them, and after close every call guarded by
 * ensureNotClosed throws.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenStreamService;
import com.torlelin.cloudagent.api.ScreenConnectionListener.ScreenProviderServiceType;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.TunableDeviceProperty;
import com.torlelin.device.OperationNotSupportedForVersionException;
import com.torlelin.device.Orientation;
import com.torlelin.device.ScreenModeSetter;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.AbstractIosUiAutomation;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.DeviceImageRate;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.IosAutomationFactory;
import com.torlelin.device.ios.IosDeviceController;
import com.torlelin.device.ios.IosImageReader;
import com.torlelin.device.ios.IosInstrumentsConnection;
import com.torlelin.device.ios.IosScreenImageReader;
import com.torlelin.device.ios.IosScreenshotSupplier;
import com.torlelin.device.ios.IosSlicedImageReader;
import com.torlelin.device.ios.NativeScreenshotSupplier;
import com.torlelin.device.ios.RemoteXcConnection;
import com.torlelin.device.ios.automation.IosDevice;
import com.torlelin.device.ios.automation.LocalIosXcAutomationImpl;
import com.torlelin.device.ios.automation.XcAutomationDevice;
import com.torlelin.device.ios.profile.NoWildcardAndNonPrefixedProfileAvailable;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.device.ios.screen.ScreenshotClient;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.ImageProperty;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.commands.multitouch.ios.IosGestureBuilder;
import com.torlelin.image.agent.commands.multitouch.gesture.PointConverter;
import com.torlelin.image.agent.commands.multitouch.gesture.events.UiEvent;
import com.torlelin.image.agent.iphone.BaseInjector;
import com.torlelin.image.agent.iphone.IPhoneModel;
import com.torlelin.image.agent.iphone.InstrumentationHttpClient;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

/**
 * Most overridden input hooks call the BaseInjector version first and then do the device-specific
 * work. setScreenMode, required by ScreenModeSetter, is carried out as a SetFrameRate command on
 * the socket.
 */
public class IosInjector extends BaseInjector implements ScreenModeSetter, AppIPhoneInjector {
	static Logger _log = Logger.getLogger(IosInjector.class);
	static long idCounter = 1;

	IPhoneModel currentModel = IPhoneModel.UNKNOWN;
	/**
	 * Set by connectToBridge once the bridge delivers data; connect polls it until its timeout,
	 * and captureScreenData waits for frames only while it is true.
	 */
	boolean connected = false; 	// true if the socket is connected to the device
	/**
	 * Device-space start point recorded by touchBegin on the automation path; touchEndWith
	 * compares the end point to it to choose between tap, long press and swipe.
	 */
	int touchStartX, touchStartY;
	/**
	 * Time of the last automation-path touchBegin; touchEndWith subtracts it to get the press
	 * duration and compares that to 400 ms.
	 */
	long lastTouchTime;
	/**
	 * Selects between the socket command path and the HTTP request path in launchApplication,
	 * checkInstrumentationVersion and fetchOrientation.
	 */
	boolean appRunning = false;
	/**
	 * Reset to -1 by closeSocketForAppChange whenever the socket is dropped for an app switch.
	 */
	long appChangeMarker = -1;
	boolean closeRequested = false;
	DeviceInfo deviceInfo = null;
	/**
	 * Handshake for the socket dump path: dump waits on this object's monitor until the flag is
	 * true, clears it and returns dumpResult as it stands.
	 */
	boolean viewAppearedFlag = false;
	String dumpResult = null;
	/**
	 * Handshake for the socket orientation path: fetchOrientation sets the request flag and waits
	 * on this object's monitor for the received flag.
	 */
	boolean orientationRequested = false;
	boolean orientationReceived = false;
	/**
	 * Rotation in degrees; updateLandscape treats 90 and 270 as landscape and every other value as
	 * portrait.
	 */
	int orientation = 0;
	IosUsbmuxDevice usbBridge = null;
	/**
	 * Starts at Integer.MAX_VALUE, so version checks such as "> 360" or "> 422" pass until
	 * checkInstrumentationVersion stores a parsed value.
	 */
	int instrumentationVersion = Integer.MAX_VALUE;
	/**
	 * -1 means no result yet; launchApplication resets it before each launch and waitForLaunch
	 * accepts only 1 as success.
	 */
	AtomicInteger launchStatus = new AtomicInteger(-1);

	/**
	 * Two values read by requestMonitorData after its semaphore is released; requestMonitorData
	 * replaces the semaphore on every call.
	 */
	Number[] monitorValues = new Number[2];
	Semaphore monitorSemaphore = new Semaphore(0);

	/**
	 * True once applyFrame has stored a frame that has not yet been handed out; captureScreenData
	 * clears it after each returned frame so callers asking for an updated image wait for a newer
	 * one.
	 */
	private AtomicBoolean imageReady = new AtomicBoolean(false);

	/**
	 * Reader thread started by connect; connect and close stop it by setting its stop flag and
	 * joining it.
	 */
	InstrumentationClient streamThread = null;
	ConnectionWatchdog monitorThread = null;
	AtomicInteger pendingCount = new AtomicInteger(0);
	byte[] pendingBytes = null;
	int frameBuffer[] = new int[28];

	/**
	 * Incremented once per applied frame and stamped on every ScreenFrame, so listeners can tell
	 * frames apart.
	 */
	protected int imageIndex = 0;
	private static final int CODE_0 = 0;
	private static final int CODE_1 = 1;
	private static final int CODE_2 = 2;
	private static final int CODE_3 = 3;
	private static final int CODE_4 = 4;
	private static final int CODE_5 = 5;
	private static final int CODE_6 = 6;
	private static final int CODE_7 = 7;
	private static final int CODE_14 = 14;
	private static final int CODE_16 = 16;

	/**
	 * True after updateImage has applied a frame; closeSocketForAppChange and close clear it, and
	 * isOpen and waitForOpen report it.
	 */
	private boolean socketOpen = false;
	/**
	 * Once set by close, ensureNotClosed and connect throw IllegalStateException.
	 */
	boolean closed = false;
	/**
	 * When both this and appRunning are true, launchApplication refuses a socket launch.
	 */
	boolean outOfFocus = false;
	protected AppiphoneDevice appiphoneDevice;
	/**
	 * Guards creating, replacing and closing screenshotClient so two threads do not build two
	 * providers.
	 */
	private final Object screenshotLock = new Object();
	/**
	 * True means full-control mode through UI automation; false means the socket command path.
	 */
	private boolean instrumented = false;
	/**
	 * getIn and getOut sleep in one-second steps while this is true before returning a stream.
	 */
	volatile boolean reconnecting = false;
	boolean standaloneMode = false;

	boolean reflectionDebug = false;
	/**
	 * Passed to AbstractIosUiAutomation.forDevice; connect sets it to true after its first
	 * automation check, whatever the outcome.
	 */
	private boolean instrumentationRetry;
	/**
	 * Fair lock so waiting connect calls enter in arrival order; it works with connectCounter to
	 * collapse queued reconnects.
	 */
	private ReentrantLock connectLock = new ReentrantLock(true);
	private AtomicLong connectCounter = new AtomicLong(1);

	/**
	 * Created lazily by getUiAutomation and replaced whenever it is found not alive.
	 */
	protected IosDevice uiAutomation;
	protected boolean landscape = false;

	/**
	 * Size of the last applied frame after any rotation; 0 until the first frame, and the input to
	 * getDeviceModel.
	 */
	protected int screenWidth = 0;
	protected int screenHight = 0;
	protected ScreenCapture screenshotClient;
	// Screenshot to be presented.
	protected volatile BufferedImage captureImage = null;
	static int instanceCounter = 0;


	/**
	 * Only stores its arguments; nothing connects until init or connect is called.
	 */
	public IosInjector(DeviceInfo deviceInfo, AppiphoneDevice appiphoneDevice, boolean instrumented,
					   boolean standaloneMode, boolean instrumentationRetry) {
		this.appiphoneDevice = appiphoneDevice;
		this.deviceInfo = deviceInfo;
		this.instrumented = instrumented;
		this.standaloneMode = standaloneMode;
		this.instrumentationRetry = instrumentationRetry;
	}

	/**
	 * Reads two bytes as an unsigned little-endian 16-bit value; for bytes 0x34, 0x12 at off the
	 * result is 0x1234, 4660.
	 */
	public static int readShortLE(byte[] bytes, int off) {
		int value = 0;
		value += (bytes[off] & 0xFF);
		value += ((bytes[off + 1] & 0xFF) << 8);
		return value;
	}

	/**
	 * Splits an int into four bytes, most significant first; 500 (0x000001F4) gives 00 00 01 F4.
	 */
	public static byte[] toBigEndianBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >>> 16);
		bytes[2] = (byte) (value >>> 8);
		bytes[3] = (byte) value;
		return bytes;
	}

	/**
	 * Combines four entries as a little-endian int, lowest index first; {16, 0, 0, 0} gives 16.
	 * Entries are shifted and added without masking, so each must already be in the 0 to 255
	 * range.
	 */
	protected static int composeIntLE(int[] bytes, int offset) {
		return (bytes[offset + 3] << 24) + (bytes[offset + 2] << 16) + (bytes[offset + 1] << 8) + bytes[offset];
	}

	public String getHost() {
		return deviceInfo.getHost();
	}

	@Override
	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Full connect including the UI automation check.
	 */
	@Override
	public void init(long timeout) {
		connect(timeout, true);
	}

	/**
	 * Reconnects the instrumentation stream: it stops any running stream thread, checks UI
	 * automation when asked, starts a new InstrumentationClient, then waits for connected and may
	 * start a watchdog. Calls are serialized by connectLock.
	 */
	@SneakyThrows
	public void connect(long timeout, boolean checkUiAutomation) {
		// Counter snapshot taken before locking. If two callers both read 5, the first to lock
		// bumps it to 6 and reconnects, while the second finds 6 rather than 5 and returns at
		// once, so queued callers share one reconnect.
		long connectStartCount = connectCounter.get();
		connectLock.lock();
		try {
			// another connect ran while this call waited for the lock
			if (connectCounter.getAndIncrement() != connectStartCount) {
				return;
			}
			if (closed) {
				throw new IllegalStateException("This injector was already closed.");
			}
			// The old reader must have finished before a new one is created, so two threads never
			// read the same socket.
			if (streamThread != null) {
				streamThread.stop = true;
				streamThread.join();
			}
			try {
				if (false) {
					throw (IOException) null;
				}
				try {
					if (checkUiAutomation) {
						verifyUiAutomation();
					}
				} finally {
					// Runs even when verifyUiAutomation throws, so every later automation creation
					// uses the retry setting.
					instrumentationRetry = true;
				}
				streamThread = new InstrumentationClient(IosInjector.this);
				streamThread.init();
				streamThread.start();
				// A provider that has stopped capturing is dropped here, so the next
				// getScreenshotClient call builds a fresh one.
				if (screenshotClient != null && !screenshotClient.isCapturing()) {
					closeScreenshotClient();
				}
			} catch (IOException e) {
				streamThread = null;
				if (instrumented) {
					if (appiphoneDevice.canRunWithoutInstrumentation()) {
						_log.info("trying to run with no Instrumentation Client");
						if (getScreenshotClient().isCapturing()) {
							closeSocket("trying to run with no Instrumentation Client", true);
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
			// Polls every 2 s, so the wait can overrun timeout by up to 2 s; no error is raised if
			// connected stays false.
			long start = System.currentTimeMillis();
			while (!connected && (System.currentTimeMillis() - start) <= timeout) {
				ThreadUtils.sleep(2000);
			}

			// The watchdog is started only for devices that are not automation driven or run below
			// iOS 9.
			if (!appiphoneDevice.isAutomationDriven() || !appiphoneDevice.isVersionAtLeast(9.0)) {
				monitorThread = new ConnectionWatchdog(this);
				monitorThread.start();
			}

			loadReflectionDebugFlag();
		} finally {
			connectLock.unlock();
		}
	}

	/**
	 * Clears the listener before closing and nulls the field, so getScreenshotClient and
	 * isScreenConnected see no client afterwards.
	 */
	private void closeScreenshotClient() {
		synchronized (screenshotLock) {
			if (screenshotClient != null) {
				screenshotClient.setListener(null);
				screenshotClient.close();
				screenshotClient = null;
			}
		}
	}

	/**
	 * In instrumented mode, makes sure a live UI automation exists, reporting the "3.4.6" progress
	 * step and closing the injector with an InternalException on failure; in every mode it then
	 * tries to create the screenshot client early.
	 */
	private void verifyUiAutomation() {
		if (instrumented && !isUiAutomationAlive()) {
			boolean success = false;
			String errorMsg = null;
			try {
				IosDevice uiAutomation = getUiAutomation();
				if (uiAutomation != null && uiAutomation.isAlive()) {
					success = true;
				}
			} catch (DeviceNeedsRecoveryException e) {
				// Recovery requests go to the caller unchanged so it can handle them.
				throw e;
			} catch (NoWildcardAndNonPrefixedProfileAvailable e) {
				// A missing provisioning profile closes the injector and is reported as a user
				// input error.
				close();
				DeviceOpenProgress.reportPropertyDetails(appiphoneDevice, "\t3.4.6 UI Automation is Enabled", "Failure", e.getMessage());
				throw new InternalException(e, "Failed to create non-instrumented connection.", InternalException.USER_INPUT_ERROR);

			} catch (Exception e) {
				_log.error("Could not connection to ui automation - will close the injector.", e);
				errorMsg = e.getMessage();
				if (e.getCause() != null && !Strings.isNullOrEmpty(e.getCause().getMessage())) {
					errorMsg = errorMsg + "\nReason: " + e.getCause().getMessage();
				}
			}
			// Failure message by version: iOS 9 and up get the provisioning hint, 8.x gets the
			// UIAutomation checklist, and below 8 only the base message is thrown without a
			// property report.
			if (!success) {
				DeviceOpenProgress.reportStep(appiphoneDevice, "\t3.4.6 UI Automation is Enabled");
				close();
				String err = "Could not support non-instrumented mode.\n" + ((errorMsg == null) ? "" : errorMsg + ". ");
				if (appiphoneDevice != null && appiphoneDevice.isVersionAtLeast(8.0)) {
					if (appiphoneDevice.isVersionAtLeast(9.0)) {
						err += getProvisionHint();
					} else {
						err += "1. Make sure UIAutomation is enabled on the device under:   settings->Developer->UiAutomation switch."
								+ "\n2. make sure that there aren't any   pop-ups on the device"
								+ "\n3. make sure you are not using custom keyboard";
					}

					DeviceOpenProgress.reportPropertyDetails(appiphoneDevice, "\t3.4.6 UI Automation is Enabled", "Failure", err);
				}
				throw new InternalException(null, err, InternalException.DEVICE_INTERACTION);
			} else {
				// On success the landscape flag is refreshed from the device before the step is
				// reported.
				updateOrientationFromDevice();
				DeviceOpenProgress.reportProperty(appiphoneDevice, "\t3.4.6 UI Automation is Enabled", "Success");
			}
		}
		try {
			// Eager creation only; a failure here is logged and the next getScreenshotClient call
			// tries again.
			getScreenshotClient();
		} catch (Exception e) {
			_log.warn("Could not eagerly start screenshot supplier.", e);
		}
	}

	/**
	 * Starts from a generic provisioning message; when accounts exist and the portal reports a
	 * sole free account, it uses the first account's Apple ID. If a profile is found for it, the
	 * trust hint replaces the message, otherwise it is appended; lookup errors keep what was built
	 * so far.
	 */
	private String getProvisionHint() {
		String additionalMsg = "\nPlease verify there is a valid provision profile for the device.";
		boolean oldPortalSupported = ProvisioningProfileManager.getInstance().getDevPortal().isSoleAccountFree();
		List<AppleAccount> accounts = ProvisioningProfileManager.getInstance().getDevPortal().listAccounts();
		if (accounts.size() > 0) {
			AppleAccount acc = accounts.get(0);
			try {
				if (oldPortalSupported) {
					String apple = "\nMake sure the appleId profile is trusted ( on the device go to Settings->General->Device Management->" + acc.getAppleId() + ")";
					if (ProvisioningProfileManager.getInstance().getDevPortal().findProfile(acc) != null) {
						additionalMsg = apple;
					} else {
						additionalMsg += (" \n and " + apple);
					}
				}

			} catch (Exception e) {
				// do nothing.
			}
		}
		return additionalMsg;
	}

	private boolean isUiAutomationAlive() {
		return uiAutomation != null && uiAutomation.isAlive();
	}

	/**
	 * Leaves reflectionDebug unchanged when the property is absent; any value other than "true",
	 * ignoring case, sets it false.
	 */
	private void loadReflectionDebugFlag() {
		String prop = StudioConfiguration.getInstance().getProperty("ios.reflection.debug");
		if (prop != null) {
			reflectionDebug = Boolean.parseBoolean(prop);
		}
	}

	/**
	 * Closes the UI and old UI bridges for the device host; does nothing when no usbmux bridge is
	 * set.
	 */
	public void sendDevicePorts() {
		if (usbBridge != null) {
			usbBridge.closeBridge(transform(BridgePort.UI), deviceInfo.getHost());
			usbBridge.closeBridge(transform(BridgePort.OLD_UI), deviceInfo.getHost());
		}
	}

	/**
	 * Writes one command frame: the code as a 4-byte little-endian int, the parameter length as a
	 * 4-byte field, then the parameters in reverse byte order. Parameters built big-endian
	 * therefore arrive little-endian.
	 */
	@SneakyThrows
	public final void sendCommand(InjectorCommand code, byte[] params, boolean flush, OutputStream out) {
		ensureNotClosed();
		byte[] bos = new byte[] { (byte) code.getValue(), 0, 0, 0 };

		// Without a stream nothing is written; the warning is logged only when no screenshot
		// client is capturing.
		if (out == null) {
			if (!isScreenConnected()) {
				Log4jConfig.getLogger(IosInjector.class).warn("Connection was not init: " + code.name());
			}
			return;
		}

		out.write(bos);
		if (params != null && params.length != 0) {
			// Only the low byte of the length field carries the length; the other three are zero.
			bos = new byte[] { (byte) params.length, 0, 0, 0 };
			out.write(bos);
			// Reversal turns the big-endian parameter arrays built by callers into little-endian
			// bytes on the wire.
			for (int i = params.length - 1; i >= 0; i--) {
				out.write(params[i]);
			}
		} else {
			bos = new byte[] { 0, 0, 0, 0 };
			out.write(bos);
		}
		if (flush) {
			out.flush();
		}
	}

	/**
	 * Mode sits in params[3], which sendCommand writes first, so mode 2 goes out as 02 00 00 00.
	 */
	public final void setCaptureMode(int mode, OutputStream out) {
		byte params[] = new byte[4];
		params[3] = (byte) mode;
		sendCommand(InjectorCommand.SetCaptureMode, params, true, out);
	}

	/**
	 * Accepts 1 to 100 and throws IllegalStateException otherwise; 80 goes out as 50 00 00 00
	 * after reversal.
	 */
	public final void setQuality(int quality, OutputStream out) {
		if (quality < 1 || quality > 100) {
			throw new IllegalStateException();
		}
		byte params[] = new byte[4];
		params[3] = (byte) quality;
		sendCommand(InjectorCommand.SetQuality, params, true, out);
	}

	/**
	 * Sends quality over the instrumentation socket; setQuality(int) instead sets it on the
	 * screenshot client.
	 */
	public final void applyQuality(int quality) {
		setQuality(quality, getOut());
	}

	/**
	 * Goes to the screenshot client, creating one if needed, and not to the socket.
	 */
	public final void setQuality(int quality) {
		getScreenshotClient().setQuality(quality);
	}

	/**
	 * Rate 500 is built as 00 00 01 F4 and written reversed as F4 01 00 00.
	 */
	public final void setFrameRate(int rate, OutputStream out) {
		byte params[] = toBigEndianBytes(rate);
		sendCommand(InjectorCommand.SetFrameRate, params, true, out);
	}

	/**
	 * Socket mode sends the key code as a KeySend command; instrumented mode types the character
	 * through UI automation.
	 */
	@Override
	public void typeKey(int key) {
		super.typeKey(key);
		if (!isInstrumentedMode()) {
			sendCommand(InjectorCommand.KeySend, toBigEndianBytes(key), true, getOut());
			return;
		}
		if (instrumented) {
			getUiAutomation().type(String.format("%c", (char) key));
		} else {
			_log.error("No out stream and version is 6.x");
		}
	}

	/**
	 * A positive delay types one character at a time with that pause in either mode; otherwise
	 * instrumented mode types the whole string in one automation call and socket mode sends each
	 * character.
	 */
	public void typeText(String text, long delay) {
		ensureNotClosed();
		if (delay > 0) {
			for (char c : text.toCharArray()) {
				typeKey(c);
				ThreadUtils.sleep(delay);
			}
		} else if (isInstrumentedMode()) {
			getUiAutomation().type(text);
		} else if (!isInstrumentedMode()) {
			for (char c : text.toCharArray()) {
				typeKey(c);
			}
		} else {
			_log.error("No out stream and version is 6.x");
		}
	}

	/**
	 * Sends HomeDown on the socket only when no screenshot client is capturing and the device
	 * cannot run without instrumentation; every other case throws UnsupportedOperationException.
	 */
	@Override
	public void pressHomeDown() {
		super.pressHomeDown();
		if (!isScreenConnected() && !appiphoneDevice.canRunWithoutInstrumentation()) {
			sendCommand(InjectorCommand.HomeDown, null, true, getOut());
			return;
		}
		throw new UnsupportedOperationException("Low level homedown button event is not supported for this platform");
	}

	/**
	 * When a screenshot client is capturing or the device can run without instrumentation, the
	 * press is done as a whole Home press through simulateHomeButton in instrumented mode;
	 * otherwise HomeUp goes to the socket.
	 */
	@Override
	public void pressHomeUp() {
		super.pressHomeUp();
		if (isScreenConnected() || appiphoneDevice.canRunWithoutInstrumentation()) {
			if (instrumented) {
				simulateHomeButton();
			} else {
				_log.error("No out stream and non-instrumented mode not enabled");
			}
		} else {
			sendCommand(InjectorCommand.HomeUp, null, true, getOut());
		}
	}

	/**
	 * Lock button down and up go only to the socket; with no stream sendCommand just logs.
	 */
	@Override
	public void pressLockDown() {
		super.pressLockDown();
		sendCommand(InjectorCommand.LockDown, null, true, getOut());
	}

	@Override
	public void pressLockUp() {
		super.pressLockUp();
		sendCommand(InjectorCommand.LockUp, null, true, getOut());
	}

	/**
	 * Asks the instrumentation side to disconnect over the socket.
	 */
	public void disconnect() {
		sendCommand(InjectorCommand.Disconnect, null, true, getOut());
	}

	/**
	 * Socket path: force-touch devices get a force touch of 400, and others get a TouchBegin, with
	 * the point converted through the device model on iOS 9 and later. Automation path: only the
	 * device point and time are recorded for touchEndWith.
	 */
	@Override
	public void touchBegin(int x, int y) {
		super.touchBegin(x, y);
		if (tryInstrumentation()) {
			if (appiphoneDevice.supportsForceTouch()) {
				forceTouchBegin(x, y, 400);
			} else {
				if (appiphoneDevice.isVersionAtLeast(9.0)) {
					Point p = convertPoint(new Point(x, y));
					x = p.x;
					y = p.y;
				}
				sendTwoFloats(InjectorCommand.TouchBegin, x, y, true);
			}
		} else if (instrumented) {
			Point p = new Point(x, y);

			IPhoneModel model = getDeviceModel();

			touchStartX = model.getX(landscape, p.x);
			touchStartY = model.getY(landscape, p.y);
			lastTouchTime = System.currentTimeMillis();
		}
	}

	/**
	 * touchDown, touchMove and touchUp map coordinates through currentModel and write directly to
	 * the socket, without the mode checks or iOS 9 conversion the other touch methods use.
	 */
	public void touchDown(int x, int y) {
		_log.debug("Will perform touchDown via Instrumentation at point(" + x + ", " + y + ")");
		sendTwoFloats(InjectorCommand.TouchBegin, currentModel.getX(landscape, x), currentModel.getY(landscape, y), true);
	}

	public void touchMove(int x, int y) {
		super.touchDrag(x, y);
		_log.debug("Will perform touchMove to point: (" + x + ", " + y + ") via Instrumentation");
		sendTwoFloats(InjectorCommand.TouchMove, currentModel.getX(landscape, x), currentModel.getY(landscape, y), true);
	}

	public void touchUp(int x, int y) {
		super.touchEnd(x, y);
		_log.debug("Will perform touchUp via Instrumentation at point(" + x + ", " + y + ")");
		sendTwoFloats(InjectorCommand.TouchEnd, currentModel.getX(landscape, x), currentModel.getY(landscape, y), true);
	}

	/**
	 * Converts the point on iOS 9 and later and sends x, y and duration as three floats.
	 */
	public void forceTouchBegin(int x, int y, int duration) {
		ensureNotClosed();
		if (appiphoneDevice.isIos9OrLater()) {
			Point p = convertPoint(new Point(x, y));
			x = p.x;
			y = p.y;
		}
		sendThreeFloats(InjectorCommand.ForceTouchBegin, x, y, duration, true);
	}

	/**
	 * Ends a touch treating a held press as a long click with the held time as its duration.
	 */
	@Override
	public void touchEnd(int x, int y) {
		touchEndWith(x, y, true, 100);
	}

	/**
	 * Socket path: sends TouchEnd with model-mapped coordinates. Automation path: compares the end
	 * point with the touchBegin point; same point means tap or long press, a different point means
	 * a swipe from the start point lasting the elapsed time.
	 */
	public void touchEndWith(int x, int y, boolean isLongClick, int duration) {
		super.touchEnd(x, y);
		int modelX = currentModel.getX(landscape, x);
		int modelY = currentModel.getY(landscape, y);

		if (tryInstrumentation()) {
			if (appiphoneDevice.isVersionAtLeast(9.0)) {
				Point p = convertPoint(new Point(x, y));
				modelX = currentModel.getX(landscape, p.x);
				modelY = currentModel.getY(landscape, p.y);
			}
			sendTwoFloats(InjectorCommand.TouchEnd, modelX, modelY, true);
		} else if (instrumented) {
			Point p = new Point(x, y);
			IPhoneModel model = getDeviceModel();
			int deviceX = model.getX(landscape, p.x);
			int deviceY = model.getY(landscape, p.y);
			long delta = System.currentTimeMillis() - lastTouchTime;
			if (deviceX == touchStartX && deviceY == touchStartY) { // tap or long click
				// Held over 400 ms: a long click presses for the whole held time, otherwise for
				// duration minus 400 with a floor of 100 ms. For example duration 1000 gives 600
				// ms and duration 300 gives 100 ms.
				if (delta > 400) {
					if (isLongClick) {
						getUiAutomation().longPress(deviceX, deviceY, delta);
					} else {
						if (duration - 400< 0) {
							getUiAutomation().longPress(deviceX, deviceY, 100);
						} else {
							getUiAutomation().longPress(deviceX, deviceY, duration - 400);
						}
					}
				} else {
					getUiAutomation().tap(deviceX, deviceY, landscape);
				}
			} else { // swipe
				// Swipe end point is clamped to between 1 and one less than the model-mapped
				// screen edge, using the height as the x limit and the width as the y limit in
				// landscape.
				if (deviceX < 1) {
					deviceX = 1;
				} else if (deviceX > model.getX(landscape, (landscape ? getScreenHeight() : getScreenWidth()))) {
					deviceX = model.getX(landscape, (landscape ? getScreenHeight() : getScreenWidth())) - 1;
				}

				if (deviceY < 1) {
					deviceY = 1;
				} else if (deviceY > model.getY(landscape, (landscape ? getScreenWidth() : getScreenHeight()))) {
					deviceY = model.getY(landscape, (landscape ? getScreenWidth() : getScreenHeight())) - 1;
				}
				getUiAutomation().swipe(touchStartX, touchStartY, deviceX, deviceY, delta, landscape, 0);
			}
		}
	}

	/**
	 * On the automation path it sleeps 401 ms, so touchEndWith always sees more than 400 ms and
	 * presses for duration minus 400 (at least 100 ms); on the socket path it holds for duration.
	 */
	public void tap(int x, int y, boolean landscape, int duration) {
		try {
			if (false) {
				throw (IOException) null;
			}
			touchBegin(x, y);
		} catch (IOException e) {
			_log.error("TouchBegin failed in Injector class");
		}
		if (tryInstrumentation()) {
			ThreadUtils.sleep(duration);
		} else {
			ThreadUtils.sleep(401);
		}
		try {
			if (false) {
				throw (IOException) null;
			}
			touchEndWith(x, y, false, duration);
		} catch (IOException e) {
			_log.error("TouchEnd failed in Injector class");
		}

	}

	/**
	 * Remote devices need cloud 11.2. It uses the uiAutomation field as it is rather than
	 * getUiAutomation, so it does not create an automation.
	 */
	public void clearText(Point p) {
		if (deviceInfo.isRemote()) {
			requireCloudVersion(11, 2);
		}
		uiAutomation.clearText(convertPoint(p));
	}

	/**
	 * Remote devices need cloud 11.0; getUiAutomation creates the automation if needed.
	 */
	public void closeKeyboard() {
		if (deviceInfo.isRemote()) {
			requireCloudVersion(11, 0);
		}
		getUiAutomation().closeKeyboard();
	}

	/**
	 * Remote devices need cloud 11.0; calls the uiAutomation field directly.
	 */
	public void toggleKeyboardConnection() {
		if (deviceInfo.isRemote()) {
			requireCloudVersion(11, 0);
		}
		uiAutomation.toggleKeyboardConnection();
	}

	/**
	 * Remote devices need cloud 11.2; calls the uiAutomation field directly.
	 */
	public void clearSafariCache() {
		if (deviceInfo.isRemote()) {
			requireCloudVersion(11, 2);
		}
		uiAutomation.clearSafariCache();
	}

	/**
	 * Sends TouchEnd at once on the socket, skipping the tap, long-press and swipe decision of
	 * touchEndWith.
	 */
	public void touchEndNow(int x, int y) {
		ensureNotClosed();
		int modelX = currentModel.getX(landscape, x);
		int modelY = currentModel.getY(landscape, y);
		if (appiphoneDevice.isVersionAtLeast(9.0)) {
			Point p = convertPoint(new Point(x, y));
			modelX = currentModel.getX(landscape, p.x);
			modelY = currentModel.getY(landscape, p.y);
		}
		sendTwoFloats(InjectorCommand.TouchEnd, modelX, modelY, true);
	}

	/**
	 * Automation-only swipe; coordinates are mapped through the device model and nothing happens
	 * when not instrumented.
	 */
	public void swipe(int x1, int y1, int x2, int y2, long time, int numOfFingers) {
		if (instrumented) {
			ensureNotClosed();

			IPhoneModel model = getDeviceModel();
			x1 = model.getX(landscape, x1);
			y1 = model.getY(landscape, y1);
			x2 = model.getX(landscape, x2);
			y2 = model.getY(landscape, y2);

			getUiAutomation().swipe(x1, y1, x2, y2, time, landscape, numOfFingers);
		}
	}

	/**
	 * Plain click; the region arguments are ignored because regionalClick is false.
	 */
	@Override
	public void clickAt(int x, int y) {
		click(x, y, 0, 100, 100, false);
	}

	public void clickRegion(int x, int y, int xr, int yr, int radius) {
		click(x, y, xr, yr, radius, true);
	}

	/**
	 * Socket path sends TouchBegin without flushing and TouchEnd with flushing, so both frames
	 * leave together. Automation path taps through UI automation, with the region and radius when
	 * regionalClick is set.
	 */
	private void click(int x, int y, int xr, int yr, int radius, boolean regionalClick) {
		super.clickAt(x, y);
		_log.debug("Click on x: " + x + ", y: " + y + ", xr: " + currentModel.getRx(landscape) + ", xy: " + currentModel.getRy(landscape));
		int modelX = currentModel.getX(landscape, x);
		int modelY = currentModel.getY(landscape, y);

		if (tryInstrumentation()) {
			if (appiphoneDevice.isVersionAtLeast(9.0)) {
				Point p = convertPoint(new Point(x, y));
				modelX = currentModel.getX(landscape, p.x);
				modelY = currentModel.getY(landscape, p.y);
			}
			sendTwoFloats(InjectorCommand.TouchBegin, modelX, modelY, false);
			sendTwoFloats(InjectorCommand.TouchEnd, modelX, modelY, true);
		} else {
			if (instrumented) {
				IPhoneModel model = getDeviceModel();
				int deviceX = model.getX(false, modelX);
				int deviceY = model.getY(false, modelY);
				if (regionalClick) {
					getUiAutomation().tap(deviceX, deviceY, landscape, xr, yr, radius);
				} else {
					getUiAutomation().tap(deviceX, deviceY, landscape);
				}
			}
		}
	}

	/**
	 * Socket path sends one LongClick command; automation path does a 1000 ms long press at the
	 * model-mapped point.
	 */
	public void longClick(int x, int y) {
		_log.debug("Long Click on x: " + x + ", y: " + y + ", xr: " + currentModel.getRx(landscape) + ", xy: " + currentModel.getRy(landscape));
		ensureNotClosed();
		if (tryInstrumentation()) {
			if (appiphoneDevice.isVersionAtLeast(9.0)) {
				Point p = convertPoint(new Point(x, y));
				x = p.x;
				y = p.y;
			}
			sendTwoFloats(InjectorCommand.LongClick, currentModel.getX(landscape, x), currentModel.getY(landscape, y),  true);
		} else if (instrumented) {
			Point p = new Point(x, y);
			IPhoneModel model = getDeviceModel();

			x = model.getX(landscape, p.x);
			y = model.getY(landscape, p.y);

			getUiAutomation().longPress(x, y, 1000);
		}
	}

	/**
	 * Changes the caller's Point objects in place to device coordinates, so callers must not reuse
	 * them as screen points. Runs a 1500 ms pinch and throws InternalException when not
	 * instrumented.
	 */
	public void pinch(boolean isPinchIn, Point point1, Point point2) {
		ensureNotClosed();
		if (instrumented) {
			IPhoneModel model = getDeviceModel();
			point1.x = model.getX(landscape, point1.x);
			point1.y = model.getY(landscape, point1.y);
			point2.x = model.getX(landscape, point2.x);
			point2.y = model.getY(landscape, point2.y);
			getUiAutomation().pinch(isPinchIn, point1, point2, 1500, landscape);
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode",
					InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Four-point pinch over time ms; each point must be non-null and is rewritten in place to
	 * device coordinates before the call.
	 */
	public void pinch(Point point1, Point point2, Point point3, Point point4, long time) {
		ensureNotClosed();
		if (instrumented) {
			if (point1 == null || point2 == null || point3 == null || point4 == null) {
				throw new InternalException(null, "Could not parse null point", InternalException.INTERNAL_ERROR);
			}
			IPhoneModel model = getDeviceModel();
			point1.x = model.getX(landscape, point1.x);
			point1.y = model.getY(landscape, point1.y);
			point2.x = model.getX(landscape, point2.x);
			point2.y = model.getY(landscape, point2.y);
			point3.x = model.getX(landscape, point3.x);
			point3.y = model.getY(landscape, point3.y);
			point4.x = model.getX(landscape, point4.x);
			point4.y = model.getY(landscape, point4.y);
			getUiAutomation().pinch(point1, point2, point3, point4, time);
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode",
					InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Automation-only; latitude and longitude go through as strings without parsing.
	 */
	public void setLocation(String latitude, String longtitude) {
		ensureNotClosed();
		if (instrumented) {
			getUiAutomation().setLocation(latitude, longtitude);
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode",
					InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * Automation-only; throws InternalException when not instrumented.
	 */
	public void shake() {
		ensureNotClosed();
		if (instrumented) {
			getUiAutomation().shake();
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode",
					InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Only the socket path moves the touch; force-touch devices get a force move of 400, and
	 * otherwise a TouchMove. In instrumented mode nothing is sent, because the swipe is built
	 * later in touchEndWith.
	 */
	@Override
	public void touchDrag(int x, int y) {
		if (tryInstrumentation()) {
			super.touchDrag(x, y);
			if (appiphoneDevice.supportsForceTouch()) {
				forceTouchMove(x, y, 400);
			} else {
				if (appiphoneDevice.isVersionAtLeast(9.0)) {
					Point p = convertPoint(new Point(x, y));
					x = p.x;
					y = p.y;
				}
				sendTwoFloats(InjectorCommand.TouchMove, currentModel.getX(landscape, x), currentModel.getY(landscape, y),  true);
			}
		} else {
			_log.trace("Cannot connect to instrumentation client");
		}
	}

	/**
	 * Converts on iOS 9 and later, maps through currentModel and sends x, y and duration as three
	 * floats.
	 */
	public void forceTouchMove(int x, int y, int duration) {
		ensureNotClosed();
		if (appiphoneDevice.isVersionAtLeast(9.0)) {
			Point p = convertPoint(new Point(x, y));
			x = p.x;
			y = p.y;
		}
		sendThreeFloats(InjectorCommand.ForceTouchMove, currentModel.getX(landscape, x), currentModel.getY(landscape, y), duration, true);
	}

	/**
	 * Each int is turned into float bits and packed big-endian with b first, so sendCommand's
	 * reversal writes a, then b, both little-endian. For a = 100 (0x42C80000) the first four bytes
	 * on the wire are 00 00 C8 42.
	 */
	public void sendTwoFloats(InjectorCommand command, int a, int b, boolean flush) {
		int p1I = Float.floatToRawIntBits(a);
		int p2I = Float.floatToRawIntBits(b);
		byte[] p1 = toBigEndianBytes(p1I);
		byte[] p2 = toBigEndianBytes(p2I);
		byte[] params = new byte[] { p2[0], p2[1], p2[2], p2[3], p1[0], p1[1], p1[2], p1[3] };
		sendCommand(command, params, flush, getOut());
	}

	/**
	 * Same packing as sendTwoFloats for three values; after reversal the wire order is a, b, c,
	 * each little-endian.
	 */
	public void sendThreeFloats(InjectorCommand command, int a, int b, int c, boolean flush) {
		int p1I = Float.floatToRawIntBits(a);
		int p2I = Float.floatToRawIntBits(b);
		int p3I = Float.floatToRawIntBits(c);
		byte[] p1 = toBigEndianBytes(p1I);
		byte[] p2 = toBigEndianBytes(p2I);
		byte[] p3 = toBigEndianBytes(p3I);
		byte[] params = new byte[] { p3[0], p3[1], p3[2], p3[3], p2[0], p2[1], p2[2], p2[3], p1[0], p1[1], p1[2], p1[3] };
		sendCommand(command, params, flush, getOut());
	}

	protected boolean isInstrumentedMode() {
		return instrumented;
	}

	/**
	 * Guard used by most public operations once close has run.
	 */
	void ensureNotClosed() {
		if (closed) {
			throw new IllegalStateException("This injector was already closed.");
		}
	}

	/**
	 * Three ways to launch. With the app running in focus and no screenshot client capturing, it
	 * sends OpenApplication on the socket and waits. If that does not apply and the version is
	 * above 360, it uses an HTTP "launch" request that must answer "ok". Otherwise it uses the
	 * socket command. If the app is then not running, the socket is dropped and the method waits
	 * up to 30 s for a new frame.
	 */
	public void launchApplication(String bundleId) {
		boolean isSent = false;
		if (appRunning && !outOfFocus && !isScreenConnected()) {
			launchStatus.set(-1);
			sendCommand(InjectorCommand.OpenApplication, bundleId.getBytes(), true);
			waitForLaunch();
			return;
		}
		if (getInstrumentationVersion() > 360) {
			String res = null;
			try {
				ByteArrayOutputStream os = sendRequest("launch", Collections.singletonMap("urlScheme", bundleId));
				// The reply is decoded as UTF-16, as are all HTTP replies here; a failed request
				// leaves res null and so fails the "ok" check.
				res = new String(os.toByteArray(), "UTF-16");
			} catch (Exception  e) {
				// ignored
			}
			if (!"ok".equalsIgnoreCase(res)) {
				_log.warn("Failure. Cannot launch application.");
				throw new LaunchFailException("Failure. Cannot launch application " + bundleId);
			}
			isSent = true;
		}
		if (!isSent) {
			if (appRunning && outOfFocus) {
				throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
			}
			_log.debug("Sending Open Application Message");
			launchStatus.set(-1);
			try {
				if (false) {
					throw (IOException) null;
				}
				sendCommand(InjectorCommand.OpenApplication, bundleId.getBytes(), true);
			} catch (IOException e) {
				throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
			}
			waitForLaunch();
		}
		if (appRunning) {
			return;
		}
		closeSocketForAppChange();
		waitForOpen(30000);
	}

	/**
	 * Only for versions above 422: polls every 200 ms for up to 60 s while a stream exists and no
	 * status has arrived, then needs status 1. The LaunchFailException thrown inside is caught by
	 * the outer catch, so a version above 360 leads to a 3 s pause and a "version" request, and
	 * the launch fails only if that request throws.
	 */
	private void waitForLaunch() {
		long start = System.currentTimeMillis();
		try {
			if (instrumentationVersion > 422) {
				while (getIn() != null && launchStatus.get() < 0 && System.currentTimeMillis() - start < 60000) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				if (launchStatus.get() != 1) {
					throw new LaunchFailException("Failure. Could not launch application.");
				}
			}
		} catch (Exception e) {
			if (getInstrumentationVersion() > 360) {
				try {
					ThreadUtils.sleep(3000);
					final ByteArrayOutputStream os = sendRequest("version", Collections.<String, String>emptyMap());
					if (os != null) {
						ThreadUtils.sleep(1000);
					}
				} catch (Exception e2) {
					throw new LaunchFailException("Failure. Could not launch application.");
				}
			}
		}
	}

	/**
	 * Closed only when the parent reports closed and no screenshot client is connected.
	 */
	@Override
	public boolean closed() {
		return super.closed() && !isScreenConnected();
	}

	/**
	 * The 2 s pause comes before closing; clearing socketOpen makes waitForOpen wait for the first
	 * frame of the next connection.
	 */
	public void closeSocketForAppChange() {
		ThreadUtils.sleep(2000);
		appChangeMarker = -1;
		closeSocket("Closing socket for apps change.", false);
		socketOpen = false;
	}

	final void updateLandscape() {
		landscape = (orientation == 90 || orientation == 270);
		_log.debug("landscape is: " + landscape + ", foundOrientation: " + orientation);
	}

	/**
	 * Asks the app to exit over HTTP; a reply other than "ok" is only logged. If the request
	 * throws and a socket stream exists, it launches a fixed bundle id instead.
	 */
	@Override
	public void closeCurrentApp() {
		try {
			ByteArrayOutputStream os = sendRequest("exit", Collections.<String, String>emptyMap());
			String s = new String(os.toByteArray(), "UTF-16");
			if (!"ok".equalsIgnoreCase(s)) {
				_log.warn("Failure. Cannot close current application.");
			}
		} catch (Exception e) {
			if (null != getOut()) {
				launchApplication("experitest");
			} else {
				_log.warn("Failure. Cannot close current application: " + e.getMessage());
			}
		}

	}

	/**
	 * Polls isOpen every 100 ms and returns false when timeout passes without a frame; an
	 * interrupt only ends the current sleep.
	 */
	public boolean waitForOpen(long timeout) {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start <= timeout) {
			if (isOpen()) {
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	public boolean isAppRunning() {
		return appRunning;
	}

	public boolean isOutOfFocus() {
		return outOfFocus;
	}

	/**
	 * Unlike the overload that takes a stream, this writes params in their given order without
	 * reversing them, and reads the stream through getOut each time. launchApplication passes the
	 * bundle id bytes in the platform charset, so "com.a.b" sends length 7 followed by those 7
	 * bytes.
	 */
	@SneakyThrows
	public void sendCommand(InjectorCommand code, byte[] params, boolean flush) {
		ensureNotClosed();
		int len;
		byte[] bos = new byte[] { (byte) code.getValue(), 0, 0, 0 };

		if (getOut() == null) {
			_log.warn("Connection was not init: " + code.name());
			return;
		}

		getOut().write(bos);
		if (params != null && params.length != 0) {
			len = params.length;
			bos = new byte[] { (byte) len, 0, 0, 0 };
			getOut().write(bos);
			getOut().write(params);
		} else {
			bos = new byte[] { 0, 0, 0, 0 };
			getOut().write(bos);
		}
		if (flush) {
			getOut().flush();
		}
	}

	public boolean isOpen() {
		return socketOpen;
	}

	/**
	 * HTTP request to the app through the usbmux bridge or host, using the old UI port, with
	 * retries done by InstrumentationHttpClient.
	 */
	protected ByteArrayOutputStream sendRequest(String request, Map<String, String> params) {
		return InstrumentationHttpClient.getWithRetry(usbBridge, getHost(), request, params, transform(BridgePort.OLD_UI));
	}

	/**
	 * Opens the socket, sets a 180000 ms read timeout (and a 7373400-byte receive buffer where the
	 * OS needs it), then sends capture mode, quality and frame rate. It succeeds only if input
	 * arrives within 30 checks 100 ms apart, about 3 s. Any failure closes the bridge port and
	 * socket and becomes an IOException.
	 */
	@SneakyThrows
	void connectToBridge(BridgePort bridgePort) throws IOException {
		try {
			openSocket(bridgePort, true);
			if (OperatingSystemUtil.needsLargeReceiveBuffer()) {
				setReceiveBufferSize(7373400);
			}
			setSoTimeout(180000);

			String useUikit = ProjectModel.getInstance().getProject().getProperty("ios.use.uikit.api");
			// Capture mode 2 by default; mode 3 only when the project property "ios.use.uikit.api"
			// is "true".
			if (useUikit == null || !"true".equalsIgnoreCase(useUikit.trim())) {
				setCaptureMode(2, getOutputStream());
			} else {
				_log.info("Asking for UIKit API for screen capture");
				setCaptureMode(3, getOutputStream());
			}

			int imageRate = TunableDeviceProperty.IMAGE_RATE_IOS.readAsIntProperty(deviceInfo);
			int quality = TunableDeviceProperty.QUALITY_IOS.readAsIntProperty(deviceInfo);
			setQuality(quality, getOutputStream());
			setFrameRate(imageRate, getOutputStream());

			boolean sucess = false;
			for (int i = 0; i < 30; i++) {
				if (getInputStream().available() > 0) {
					_log.debug("Identify data in bridge: " + bridgePort);
					sucess = true;
					break;
				}
				Thread.sleep(100);

			}

			if (!sucess) {
				_log.debug("No data for bridge: " + bridgePort);
				throw new Exception("No data found");
			}
			_log.warn("init iPhone done: " + bridgePort.name());
			connected = true;
		} catch (Exception e) {
			if (null != usbBridge) {
				usbBridge.closeBridge(bridgePort, getHost());
			}
			closeSocket(e.getMessage(), false);
			throw new IOException("Failed to open connection", e);
		}
	}

	/**
	 * Host "usb" with a bridge set goes through usbmux; any other host gets a plain TCP socket to
	 * the bridge port's number.
	 */
	private void openSocket(BridgePort bridgePort, boolean retry) throws IOException {
		if ("usb".equals(getHost()) && (null != usbBridge)) {
			try {
				setSocket(usbBridge.openBridge(bridgePort, retry));
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		} else {
			setSocket(new Socket(getHost(), bridgePort.getPort()));
		}
	}

	/**
	 * Chooses the coordinate model from the last frame size, then from the device model when the
	 * size gives no answer; the first matching branch wins. For example 1125x2436 gives
	 * IPHONE_6_PLUS by the 1125 check, 640x1136 gives IPHONE_6 for iPhone7_2 or iPhone8_1 and
	 * IPHONE_4 otherwise, and an unmatched size and model gives UNKNOWN.
	 */
	public IPhoneModel getDeviceModel() {
		IPhoneModel iphoneModel = IPhoneModel.UNKNOWN;

		if (screenWidth == 640 && screenHight == 960) {
			iphoneModel = IPhoneModel.IPHONE_4;
		} else if (screenWidth == 960 && screenHight == 640) {
			iphoneModel = IPhoneModel.IPHONE_4;
		} else if (screenWidth == 320 && screenHight == 480) {
			iphoneModel = IPhoneModel.IPHONE_3;
		} else if ((screenWidth == 768 && screenHight == 1024) || (screenWidth == 1024 && screenHight == 768)) {
			if (EnumSet.of(DeviceModel.iPad2_1, DeviceModel.iPad2_2,
												DeviceModel.iPad2_3, DeviceModel.iPad2_4).contains(deviceInfo.getModel())) {
				iphoneModel = IPhoneModel.IPAD_2;
			} else {
				iphoneModel = IPhoneModel.IPAD_1;
			}
		} else if (screenWidth == 2048 && screenHight == 1536) {
			iphoneModel = IPhoneModel.IPAD_3;
		} else if (screenWidth == 1242 || screenHight == 1242 || screenWidth == 1125 || screenHight == 1125) {
			iphoneModel = IPhoneModel.IPHONE_6_PLUS;
		} else if (screenWidth == 1536 && screenHight == 2048) {
			iphoneModel = IPhoneModel.IPAD_3;
		} else if (screenWidth == 640 || (isLandscape() && screenHight == 640)) {
			if (EnumSet.of(
							DeviceModel.iPhone7_2,
							DeviceModel.iPhone8_1).contains(deviceInfo.getModel())) {
				iphoneModel = IPhoneModel.IPHONE_6;
			} else {
				iphoneModel = IPhoneModel.IPHONE_4;
			}
		} else if (EnumSet.of(DeviceModel.iPhone9_1, DeviceModel.iPhone9_3).contains(deviceInfo.getModel())) {
			iphoneModel = IPhoneModel.IPHONE_4;
		} else if (EnumSet.of(DeviceModel.iPhone9_2, DeviceModel.iPhone9_4).contains(deviceInfo.getModel())) {
			iphoneModel = IPhoneModel.IPHONE_6_PLUS;
		} else if (EnumSet.of(DeviceModel.iPad7_3, DeviceModel.iPad7_4).contains(deviceInfo.getModel())) {
			iphoneModel = IPhoneModel.IPAD_3;
		}
		return iphoneModel;
	}

	/**
	 * With a screenshot client capturing on iOS 9 and up, a landscape frame is rotated by 270
	 * unless the image is marked with ROTATE_IN_LANDSCAPE false; below iOS 9 the orientation is
	 * guessed from the frame's shape. The size is stored after rotation and cached as, for
	 * example, "750x1334", then the frame is applied and socketOpen set.
	 */
	void updateImage(boolean isDelta, BufferedImage image) throws IOException {
		if (isScreenConnected()) {
			if (!(appiphoneDevice.getOsVersion() < 9.0)
							&& !Boolean.FALSE.equals(ImageProperty.ROTATE_IN_LANDSCAPE.getFromImage(image))) {
				if (landscape) {
					image = ImageUtils.rotate(image, Rotation._270);
				}
			} else {
				guessOrientation();
			}
		}
		screenWidth = image.getWidth();
		screenHight = image.getHeight();
		DeviceGenericInfo info = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(appiphoneDevice);
		if (info != null) {
			info.setScreenSize("" + screenWidth + "x" + screenHight);
		}
		applyFrame(image, isDelta);
		socketOpen = true;
	}

	/**
	 * Wider than tall means landscape at 270; otherwise portrait at 90.
	 */
	private void guessOrientation() {
		if (screenWidth > screenHight) {
			landscape = true;
			orientation = 270;
		} else {
			landscape = false;
			orientation = 90;
		}
	}

	/**
	 * Asks the instrumentation side for the application state over the socket.
	 */
	final void requestAppState() {
		sendCommand(InjectorCommand.RequestMonitorApplicationState, null, true, getOut());
	}

	/**
	 * With no app running it reads the version over HTTP and truncates it, so "423.5" becomes 423.
	 * If that fails, or an app is running, it sends GetVersion on the socket and returns without
	 * waiting for a reply.
	 */
	final synchronized void checkInstrumentationVersion() {
		_log.debug("checking instrumentation version");
		if (!appRunning) {
			try {
				ByteArrayOutputStream os = sendRequest("version", Collections.<String, String>emptyMap());
				final String s = new String(os.toByteArray(), "UTF-16");
				double version = Double.parseDouble(s);
				instrumentationVersion = (int) version;
				_log.debug("found instrumentation version " + instrumentationVersion);
				return;
			} catch (Exception ignore) {
				// Drop down to send instrumentation version.
			}
		}
		sendCommand(InjectorCommand.GetVersion, null, true, getOut());
	}

	/**
	 * XORs the low 24 bits of c2 into c1 and keeps c1's alpha; c1 0xFF102030 with c2 0x80010203
	 * gives 0xFF112233.
	 */
	int mixColor(int c1, int c2) {
		return c1 ^ (c2 & 0xFF) ^ (c2 & 0xFF00) ^ (c2 & 0x00FF0000);
	}

	/**
	 * A delta frame with no base image triggers a RequestScreenUpdate and is then stored as the
	 * base; a delta with a base is XORed pixel by pixel into it, and a full frame replaces it.
	 * Either way the index goes up, imageReady is set and listeners get the new frame.
	 */
	private void applyFrame(BufferedImage image, boolean isDelta) {
		if (getCaptureImage() == null && isDelta) {
			sendCommand(InjectorCommand.RequestScreenUpdate, null, true, getOut());
		}
		if (getCaptureImage() != null && isDelta) {
			// The loop runs over the stored image's size, so a delta frame must be at least that
			// large.
			for (int y = 0; y < getCaptureImage().getHeight(); y++) {
				for (int x = 0; x < getCaptureImage().getWidth(); x++) {
					int color1 = getCaptureImage().getRGB(x, y);
					int color2 = image.getRGB(x, y);
					color1 = mixColor(color1, color2);
					getCaptureImage().setRGB(x, y, color1);
				}
			}
		} else {
			// A full frame may start a version check when the version is below 1 and no screenshot
			// client is capturing.
			if (instrumentationVersion < 1 && !isScreenConnected()) {
				checkInstrumentationVersion();
			} else if (instrumentationVersion > Integer.MAX_VALUE) {
				sendCommand(InjectorCommand.RequestDeltaUpdate, null, true, getOut());
			}
			setCaptureImage(image);
		}

		imageIndex++;
		imageReady.set(true);

		// update event listeners.
		ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(getCaptureImage(), imageIndex, appiphoneDevice));
	}

	/**
	 * Socket mode asks the app over HTTP and stores the orientation it reports. Instrumented mode
	 * toggles accessibility (off only for 90), on iOS 9 and up stores 0 for a request of 90 and 90
	 * otherwise, then polls until the device reports the wanted state.
	 */
	public void setOrientation(int orientation) {
		ensureNotClosed();
		if (!isInstrumentedMode()) {
			try {
				ByteArrayOutputStream os = sendRequest("orientation", Collections.singletonMap("orientation", "" + orientation));
				final String s = new String(os.toByteArray(), "UTF-16");
				this.orientation = (int) Double.parseDouble(s);
				updateLandscape();
			} catch (Exception e) {
				_log.error("Cannot execute command.", e);
			}
		} else {
			getUiAutomation().setAccessibilityEnabled(orientation != 90);
			if (isIos9Plus()) {
				this.orientation = (orientation == 90 ? 0 : 90);
			}
			updateOrientationState((orientation == 90));
		}
	}

	/**
	 * Needs instrumented mode and iOS 9 or later; each failing check throws a user input error.
	 */
	public void clickVolume(boolean minus) {
		if (isInstrumentedMode()) {
			if (isIos9Plus()) {
				getUiAutomation().clickVolume(minus);
			} else {
				throw new InternalException(null, "This feature is supported only on iOS version 9 and above",
						InternalException.USER_INPUT_ERROR);
			}
		} else {
			throw new InternalException(null, "This feature is supported only on Full control mode",
					InternalException.USER_INPUT_ERROR);
		}
	}

	public void clickVolumeUp() {
		if (isInstrumentedMode()) {
			if (isIos9Plus()) {
				getUiAutomation().clickVolumeUp();
			} else {
				throw new InternalException(null, "This feature is supported only on iOS version 9 and above",
						InternalException.USER_INPUT_ERROR);
			}
		} else {
			throw new InternalException(null, "This feature is supported only on Full control mode",
					InternalException.USER_INPUT_ERROR);
		}
	}

	/**
	 * Polls the device every 100 ms for up to 1 s until it reports "3" for landscape or "1" for
	 * portrait. After the loop landscape follows the last reported value, anything but "1"
	 * counting as landscape, even on timeout.
	 */
	private void updateOrientationState(boolean wantLandscape) {
		final String PORTRAIT = "1";
		final String LANDSCAPE = "3";
		long end = System.currentTimeMillis() + 1000;
		String orientation;
		do {
			if(isIos9Plus()) {
				orientation = getUiAutomation().getScreenshotImage(false);
			} else {
				orientation = getUiAutomation().runScript("UIATarget.localTarget().deviceOrientation();");
			}
			if (wantLandscape ? orientation.equals(LANDSCAPE) : orientation.equals(PORTRAIT)) {
				break;
			}
			ThreadUtils.sleep(100);
		} while (System.currentTimeMillis() < end);

		landscape = !PORTRAIT.equals(orientation);	// update landscape according to actual orientation
	}

	/**
	 * Only on iOS 9 and up with a live automation: a "1" from getScreenshotImage(true) sets
	 * landscape, and any other value, null included, clears it.
	 */
	private void updateOrientationFromDevice() {
		if (isUiAutomationAlive()) {
			if(isIos9Plus()) {
				String orientation = getUiAutomation().getScreenshotImage(true);
				if (orientation != null && orientation.equalsIgnoreCase("1")) {
					landscape = true;
				} else {
					landscape = false;
				}
			}
		}
	}

	/**
	 * Sends the mock authentication code and the delay over HTTP; an empty reply or one starting
	 * with "false" becomes an exception, rethrown unchecked through SneakyThrows.
	 */
	@SneakyThrows
	public void handleAuthentication(MockAuthenticationResponse response, int interactionTimeout) {
		ByteArrayOutputStream os = sendRequest("setAuthResult", ImmutableMap.of(
						"result", "" + response.iOSLocalAuthenticationCode,
						"delay", "" + interactionTimeout));
		final String s = new String(os.toByteArray(), "UTF-16");
		_log.debug("Authentication reply is set to: " + s);
		if (s == null || s.isEmpty() || s.startsWith("false")) {
			throw new Exception("Got unexpected response from application: \"" + s + "\"");
		}
	}

	/**
	 * With UI automation it dumps once and retries once when the result is null and the automation
	 * died meanwhile. Otherwise it sends GetDump and waits up to 30 one-second waits on this
	 * monitor for viewAppearedFlag, returning dumpResult even when no reply came.
	 */
	public String dump(DumpOptions options) throws InterruptedException {
		if (hasUiAutomation()) {
			String dumpResult = getUiAutomation().dump(options);
			// if uiAutomation was closed during dump try again.
			if (dumpResult == null && (uiAutomation == null || !uiAutomation.isAlive())) {
				dumpResult = getUiAutomation().dump(options);
			}
			return dumpResult;
		} else {
			sendCommand(InjectorCommand.GetDump, null, true, getOut());
			for (int i = 0; i < 30; i++) {
				synchronized (this) {
					wait(1000);
					if (viewAppearedFlag) { // wait for dump
						viewAppearedFlag = false;
						break;
					}
				}
			}
			return dumpResult;
		}
	}

	/**
	 * Needs iOS 9 or later. A live XcAutomationDevice gets the setting, an IosDeviceController
	 * only logs an error, and any other automation throws.
	 */
	public void setEscapeAttributes(boolean escape) {
		if (appiphoneDevice.isIos9OrLater()) {
			if (isUiAutomationAlive() && getUiAutomation() instanceof XcAutomationDevice) {
				((XcAutomationDevice) getUiAutomation()).setEscapeAttributes(escape);
			} else if (getUiAutomation() instanceof IosDeviceController) {
				_log.error("setEscapeDumpAttributes is Deprecated");
			}else {
				throw new InternalException(null, "IosXcAutomation is not initialized ",
						InternalException.USER_INPUT_ERROR);
			}
		} else {
			throw new InternalException(null, "This property is supported starting from iOS 9  ",
					InternalException.USER_INPUT_ERROR);
		}
	}

	public void setDumpParameters(String dumpParameters) {
		getUiAutomation().setDumpParameters(dumpParameters);
	}

	/**
	 * Instrumented mode on iOS 9 and up only; "1" from getScreenshotImage(true) means LANDSCAPE,
	 * anything else PORTRAIT.
	 */
	public Orientation getOrientationEnum() {
		Orientation or;
		or = Orientation.PORTRAIT;

		if (!isInstrumentedMode() || !isIos9Plus()) {
			throw new InternalException(null, "Available from iOS 9 and on non instrumented mode.",
					InternalException.INTERNAL_ERROR);
		}
		if ("1".equals(getUiAutomation().getScreenshotImage(true))) {
			or = Orientation.LANDSCAPE;
		}
		return or;

	}

	public synchronized int getOrientation() {
		return fetchOrientation(true);
	}

	/**
	 * When asked to update and the app runs or the version is above 340, the orientation comes
	 * over HTTP and landscape is recomputed. If that fails, or does not apply, GetOrientation is
	 * sent and up to ten one-second waits are made for orientationReceived; the stored value is
	 * returned even when no reply arrived.
	 */
	@SneakyThrows
	public synchronized int fetchOrientation(boolean updateOrientation) {
		if (updateOrientation && (appRunning || getInstrumentationVersion() > 340)) {
			try {
				ByteArrayOutputStream os = sendRequest("orientation", Collections.<String, String>emptyMap());
				final String s = new String(os.toByteArray(), "UTF-16");
				double parsed = Double.parseDouble(s);
				_log.debug("Orientation is: " + orientation);
				orientation = (int) parsed;
				updateLandscape();
				return orientation;
			} catch (Exception e) {
				_log.warn("Could not get orientation using new API");
			}
		}
		orientationRequested = true;
		sendCommand(InjectorCommand.GetOrientation, null, true, getOut());
		for (int i = 0; i < 10; i++) {
			synchronized (this) {
				wait(1000);
				if (orientationReceived) {
					orientationReceived = false;
					break;
				}
			}
		}
		return orientation;
	}

	/**
	 * Fresh semaphore per call, so a release left from an earlier request is not counted; waits 10
	 * s and returns a copy of both values, or null on timeout.
	 */
	public Number[] requestMonitorData() throws InterruptedException {
		monitorSemaphore = new Semaphore(0);
		sendCommand(InjectorCommand.RequestMonitorData, null, true, getOut());
		if (monitorSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
			return new Number[] { monitorValues[0], monitorValues[1] };
		}
		return null;
	}

	/**
	 * No effect without a watchdog; enabling it in socket mode also makes the watchdog
	 * reinitialise the injector.
	 */
	public void setWatchdogRetry(boolean enabled) {
		if (monitorThread != null) {
			monitorThread.setRetryEnabled(enabled);
			if (enabled && !isInstrumentedMode()) {
				monitorThread.reinitInjector();
			}
		}
	}

	/**
	 * Order matters: listeners hear of the disconnect first, then the watchdog and the reader
	 * thread (joined up to 4 s) are stopped, the screenshot provider and automation are closed,
	 * and the remote agent or local factory is told. Errors in these steps are only logged, so the
	 * socket, bridge and closed flag are always handled at the end.
	 */
	@Override
	public void close() {
		_log.info("Closing injector for " + deviceInfo);
		ScreenListenerManager.INSTANCE.fireNewConectionEvent(appiphoneDevice, false);

		try {
			if (monitorThread != null) {
				monitorThread.finish();
			}
			if (streamThread != null) {
				streamThread.stop = true;
				streamThread.join(4000);
				streamThread = null;
			}
			closeScreenshotClient();
			// Only instruments and remote XC connections are closed and dropped here; other
			// automation types stay, and a LocalIosXcAutomationImpl gets its image rate set to 0.
			if (uiAutomation != null && (uiAutomation instanceof IosInstrumentsConnection
							|| uiAutomation instanceof RemoteXcConnection)) {
				uiAutomation.close();
				uiAutomation = null;
			}
			if (uiAutomation instanceof LocalIosXcAutomationImpl) {
				((XcAutomationDevice) uiAutomation).setImageRate(0);
			}

			if (deviceInfo.isRemote()) {
				// The agent address is split as host:port.
				String[] args = appiphoneDevice.getDeviceInfo().getAgentAddress().split(":");
				IosDevicesService service = AgentManagementClientFactory.createIosService(args[0], Integer.parseInt(args[1]), 30000, deviceInfo.isAgentSecured());
				service.stopSyslogCollection(deviceInfo.getSerialNumber());
				try {
					service.onScreenshotSupplierConnectionStop(deviceInfo.getSerialNumber(), usesFastScreenProvider(deviceInfo)
									? ScreenProviderServiceType.IOS_VALERIA : ScreenProviderServiceType.IOS_PALTIELX);
				} catch (Exception e) {
					_log.warn("Failed to tell agent that screenshot connection has stopped", e);
				}
			} else {
				IosAutomationFactory.release(deviceInfo.getSerialNumber());
			}
		} catch (Throwable t) {
			_log.warn("iOS disconnect" + t.getMessage(), t);
		}
		closeSocket(null, false);
		if (null != usbBridge) {
			usbBridge.close();
		}

		socketOpen = false;
		closed = true;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(screenWidth, screenHight);
	}

	/**
	 * If no updated image is needed, any stored frame counts as ready; otherwise readiness is
	 * cleared so only a frame applied after this call ends the wait. It polls every 20 ms for up
	 * to 15 s, then returns the stale frame or throws if there is none. When not connected the
	 * loop is skipped and the current image, possibly null, is returned.
	 */
	@Override
	public ScreenFrame captureScreenData(boolean updatedImageRequired) {
		long start = System.currentTimeMillis();
		if (!updatedImageRequired) {
			imageReady.compareAndSet(false, true);
		}
		if (updatedImageRequired) {
			imageReady.set(false);
		}
		while (connected && ((getCaptureImage() == null) || (!imageReady.get()))) {
			if (System.currentTimeMillis() - start > 15000) {
				_log.debug("Timeout getting image from the device");
				if (getCaptureImage() != null) {
					return new ScreenFrame(getCaptureImage(), imageIndex, appiphoneDevice);
				}
				throw new RuntimeException("Timeout getting image from the device");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		imageReady.set(false);
		return new ScreenFrame(getCaptureImage(), imageIndex, appiphoneDevice);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	@Override
	public int getScreenHeight() {
		return screenHight;
	}

	public boolean isDirect() {
		return true;
	}

	public void setBridge(IosUsbmuxDevice bridge) {
		usbBridge = bridge;
	}

	@Override
	public int getInstrumentationVersion() {
		return instrumentationVersion;
	}

	/**
	 * Reconnects with a 3 s wait and no automation check when the reader thread is missing, dead
	 * or told to stop.
	 */
	public void ensureConnected() {
		if ((streamThread == null || !streamThread.isAlive() || streamThread.stop)) {
			connect(3000, false);
		}

	}

	/**
	 * A ready automation means only Home needs pressing; otherwise the automation is restarted and
	 * springboard is awaited for up to 3 s, plus a fixed 3 s pause.
	 */
	public WakeAction wake() {
		ensureNotClosed();
		if (uiAutomation != null && uiAutomation.isReady()) {
			return WakeAction.AFTER_WAKE_PRESS_HOME;
		}
		restartUiAutomation();
		waitForApp(3000, "com.apple.springboard");
		ThreadUtils.sleep(3000);
		return WakeAction.AFTER_WAKE_DO_NOTHING;
	}

	/**
	 * Home, Lock and Unlock are handled and return true; any other key returns false.
	 */
	@Override
	public boolean handleHardwareKeyDown(HardwareKey key) {
		super.handleHardwareKeyDown(key);
		try {
			if (false) {
				throw (IOException) null;
			}
			if (key == HardwareKey.Home) {
				pressHomeDown();
				return true;
			}
			if (key == HardwareKey.Lock) {
				pressLockDown();
				return true;
			}
			if (key == HardwareKey.Unlock) {
				unlockDevice();
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Unlocks through the device's "{unlock}" command.
	 */
	private void unlockDevice() {
		ensureNotClosed();
		appiphoneDevice.runCommand("{unlock}", null, -1, false, -1, -1);
	}

	/**
	 * Home and Lock releases are handled and return true; any other key returns false.
	 */
	@Override
	public boolean handleHardwareKeyUp(HardwareKey key) {
		super.handleHardwareKeyUp(key);
		try {
			if (false) {
				throw (IOException) null;
			}
			if (key == HardwareKey.Home) {
				pressHomeUp();
				return true;
			}
			if (key == HardwareKey.Lock) {
				pressLockUp();
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Sends the key's character through typeKey and reports true.
	 */
	public boolean sendTypedKey(KeyEvent e) {
		ensureNotClosed();
		try {
			if (false) {
				throw (IOException) null;
			}
			typeKey(e.getKeyChar());
			return true;
		} catch (IOException ex) {
			_log.error("An error occurred while sending the typed key " + e.getKeyChar(), ex);
		}
		return false;
	}

	@Override
	public boolean onKeyEvent(KeyEvent e) {
		super.onKeyEvent(e);
		// '$' equals 36, the value of KeyEvent.VK_HOME; the press is sent only while an app is
		// running, and errors are logged. Every event returns true.
		if (e.getKeyCode() == '$') { // Home button
			try {
				if (isAppRunning()) {
					pressHomeDown();
					pressHomeUp();
				}
			} catch (Exception ex) {
				_log.error("Failed sending HOME massage to device", ex);
			}
		}
		return true;
	}

	/**
	 * Presses Lock through UI automation, creating one if needed.
	 */
	public void pressLockButtonIfReady() {
		ensureNotClosed();
		if (hasUiAutomation()) {
			getUiAutomation().pressLockButton();
		}
	}

	/**
	 * Presses Home and waits up to 10 seconds for springboard to come to the front.
	 */

	public void simulateHomeButton() {
		_log.info("Simulating HOME button");
		ensureNotClosed();
		// The automation path is taken on iOS 9 and up, or on older devices unless
		// "ios.force.home.without.uiautomation" is "true"; every other case restarts the
		// automation instead.
		if (appiphoneDevice.isVersionAtLeast(9.0)
				|| !"true".equals(StudioConfiguration.getInstance().getProperty("ios.force.home.without.uiautomation"))) {
			if (hasUiAutomation()) {
				getUiAutomation().pressHomeButton();

				// Checks once a second; after 10 s without springboard it logs and stops. iOS 9
				// and up then refresh the landscape flag, and older versions restart the
				// automation if springboard never came to the front.
				long end = System.currentTimeMillis() + 10000;
				boolean isSpringboard = false;
				do {
					ThreadUtils.sleep(1000);
					isSpringboard = isSpringboardFront();
					if (!isSpringboard && System.currentTimeMillis() > end) {
						_log.warn("Failed to identify springboard application after home command");
						break;
					}
				} while (!isSpringboard);
				if (appiphoneDevice.isIos9OrLater()) {
					// Ios 9 - need to re-calculate landscape
					updateOrientationFromDevice();
				} else if (!isSpringboard) {
					restartUiAutomation();
				}
			} else {
				restartUiAutomation();
			}
		} else {
			restartUiAutomation();
		}
	}

	/**
	 * Compares the value getDeviceUdid returns with the springboard bundle id; false when it is
	 * null.
	 */
	public boolean isSpringboardFront() {
		String bundleID = getUiAutomation().getDeviceUdid();
		return bundleID != null && bundleID.equals("com.apple.springboard");
	}

	/**
	 * For instrumented local devices at version 8.41 or above, it closes the current automation
	 * (or releases the instruments connection when none exists), waits 1 s and lets
	 * getUiAutomation build a new one. Other cases bring up the home screen: remote devices
	 * through IosAppUtils, local ones by installing and launching the MayflyInstaller app.
	 */
	public void restartUiAutomation() {
		ensureNotClosed();
		if (isInstrumentedMode() && appiphoneDevice.isVersionAtLeast(8.41) && !deviceInfo.isRemote()) {
			boolean closed = false;
			synchronized (this) {
				if (uiAutomation != null) {
					uiAutomation.close();
					closed = true;
				}
			}
			if (!closed) {
				if (deviceInfo.isRemote()) {
					closeRemoteInstruments();
				} else {
					InstrumentsConnection.releaseConnection(deviceInfo.getSerialNumber());
				}
			}
			ThreadUtils.sleep(1000);
			getUiAutomation();
		} else {
			if (deviceInfo.isRemote()) {
				runMayfly();
			} else {
				MayflyInstaller.installAndLaunch(deviceInfo.getSerialNumber());
				ThreadUtils.sleep(1000);
			}
		}

	}

	private void runMayfly() {
		ensureNotClosed();
		IosAppUtils.showHomeScreen(deviceInfo);
	}

	/**
	 * Asks the remote agent to close its instruments connection; on failure the client is closed
	 * and a RuntimeException is thrown.
	 */
	private void closeRemoteInstruments() {
		IosDevicesService service = null;
		try {
			String[] args = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(args[1]);
			service = AgentManagementClientFactory.createIosService(args[0], port, 30000, deviceInfo.isAgentSecured());
			service.closeInstrumentsConnection(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.error("could not connect to device on " + deviceInfo.getAgentAddress(), e);
			if (service != null) {
				AgentManagementClientFactory.closeClient(service);
			}
			throw new RuntimeException("Could not create connection to device");
		}
	}

	/**
	 * Polls every 100 ms until the front bundle id, from automation or from the app over HTTP,
	 * equals bundleID or timeout passes. A null or empty bundleID returns false at once; an
	 * exception ends the wait after sleeping up to 500 ms of the time left, and also returns
	 * false.
	 */
	public boolean waitForApp(long timeout, String bundleID) {
		boolean success = false;
		if (bundleID != null && !bundleID.isEmpty()) {
			long start = System.currentTimeMillis();
			long end = start + timeout;
			try {
				String frontBundleID;
				while (start < end) {
					if (instrumented) {
						frontBundleID = getUiAutomation().getDeviceUdid();
					} else {
						frontBundleID = getAppInfo(AppInfoKey.BUNDLE_IDENTIFIER);
					}
					if (frontBundleID != null && frontBundleID.equals(bundleID)) {
						success = true;
						break;
					}
					ThreadUtils.sleep(100);
					start = System.currentTimeMillis();
				}

			} catch (Exception e) {
				_log.warn("Couldn't Decide the front most application", e);
				long sleep = end - System.currentTimeMillis();
				if (sleep > 0) {
					ThreadUtils.sleep(Math.min(500, sleep));
				}
			}
		}
		return success;
	}

	/**
	 * Double-checked creation under this object's monitor: a dead automation is closed and
	 * replaced, and devices below iOS 9 are prepared first. A reboot-type recovery request is
	 * handled once by waiting up to 4 minutes (4 * 60000 ms) for the device, if rebooting is
	 * allowed; a second one, or any other recovery, is rethrown. Other errors are wrapped as
	 * InternalException.
	 */
	public IosDevice getUiAutomation() {
		// recreate UiAutomation when it is missing or no longer alive
		if (uiAutomation == null || !uiAutomation.isAlive()) {
			synchronized (this) {
				if (uiAutomation == null || !uiAutomation.isAlive()) {
					if (uiAutomation != null) {
						uiAutomation.close();
					}
					_log.info("Need to create new UiAutomation to: " + deviceInfo.getName());
					if (!isIos9Plus()) {
						IosAppUtils.prepareDevice(deviceInfo.getSerialNumber());
					}

					boolean triedToReboot = false;
					boolean createdUiAutomation = false;
					while (!createdUiAutomation) {
						try {
							uiAutomation = AbstractIosUiAutomation.forDevice(deviceInfo, usbBridge, instrumentationRetry);
							createdUiAutomation = true;
						} catch (DeviceNeedsRecoveryException e) {
							_log.error("Could not create uiAutomation for  due to DeviceNeedsRecoveryException. Handling it, ", e);
							if (e.suggestedRecoveryMethod == DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot
											&& !appiphoneDevice.isRebootForbidden() && !triedToReboot) {
								triedToReboot = true;
								appiphoneDevice.waitForDevice(4 * 60000);
							} else {
								throw e;
							}
						} catch (InternalException internalException) {
							throw internalException;
						} catch (Throwable t) {
							throw new InternalException(t, "Failed to connect to XCAutomation.", InternalException.INTERNAL_ERROR);
						}
					}
				}
			}
		}
		return uiAutomation;
	}


	/**
	 * sendText and findInList run the named automation operation on the element of className
	 * inside the given box.
	 */
	public void sendText(String className, int x1, int y1, int x2, int y2, String text) {
		ensureNotClosed();
		// Send text to the specified element.
		getUiAutomation().operate(className, x1, y1, x2, y2, "SEND_TEXT", text);
	}

	public void findInList(String className, int x1, int y1, int x2, int y2, String text) {
		ensureNotClosed();
		getUiAutomation().operate(className, x1, y1, x2, y2, "LIST_FIND", text);
	}

	/**
	 * Has the side effect of creating an automation when none is alive; it returns false only if
	 * creation yields null.
	 */
	public boolean hasUiAutomation() {
		return getUiAutomation() != null;
	}

	/**
	 * Tells the remote agent which screen provider type started; failures are only logged.
	 */
	private void notifyScreenshotStart(DeviceInfo deviceInfo, boolean useValeria) {
		try {
			String[] args = deviceInfo.getAgentAddress().split(":");
			IosDevicesService service = AgentManagementClientFactory.createIosService(args[0], Integer.parseInt(args[1]), 30000, deviceInfo.isAgentSecured());
			service.onScreenshotSupplierConnectionStart(deviceInfo.getSerialNumber(),
							useValeria ? ScreenProviderServiceType.IOS_VALERIA : ScreenProviderServiceType.IOS_PALTIELX);
		} catch (Exception e) {
			_log.warn("Failed to tell agent that screenshot connection has started", e);
		}
	}

	/**
	 * Same test as the fast branch of getScreenshotClient (agent OS type 1, iOS 9 and up, agent
	 * support and the cloud flag); close uses it to name the provider type that stopped.
	 */
	private boolean usesFastScreenProvider(DeviceInfo deviceInfo) {
		CloudAgentClient agent = AgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress());
		return agent != null && agent.getAgentInfo() != null && agent.getAgentInfo().getOSType() == 1 && isIos9Plus()
						&& agent.supportsFastScreen(deviceInfo.getSerialNumber(), appiphoneDevice.getVersion())
						&& isFastScreenEnabled();
	}

	/**
	 * Returns the current provider while it captures; otherwise replaces it under screenshotLock.
	 * Remote devices need an agent, which is refreshed once if missing and otherwise gives
	 * IllegalStateException; the agent's abilities then choose between the fast supplier,
	 * streaming client, screen reader, sliced reader and plain reader. Local devices use
	 * initNativeScreenshot. Every new provider gets a ScreenCaptureHandler listener.
	 */
	final ScreenCapture getScreenshotClient() {
		boolean useValeria = false;
		synchronized (screenshotLock) {
			if (screenshotClient == null || !screenshotClient.isCapturing()) {
				closeScreenshotClient();
				if (deviceInfo.isRemote()) {
					CloudAgentClient agent = AgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress());
					try {
						if (agent == null) {
							AgentRegistry.getInstance().refreshAgent(deviceInfo.getAgentAddress(), deviceInfo.isAgentSecured());
							agent = AgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress());
						}
					} catch (Exception e) {
						_log.error("Cannot add remote agent for device: " + deviceInfo.getSerialNumber());
					}
					if (agent != null) {
						if (agent.supportsScreenProviders()) {
							if (agent.getAgentInfo() != null && agent.getAgentInfo().getOSType() == 1 && isIos9Plus()
											&& agent.supportsFastScreen(deviceInfo.getSerialNumber(), appiphoneDevice.getVersion()) && isFastScreenEnabled()) {
								screenshotClient = createSupplier(agent);
								useValeria = true;
							} else if (!StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
								screenshotClient = new IosScreenImageReader(deviceInfo);
							} else {
								if (agent.supportsStreamingScreenshots() && isIos9Plus() && isInstrumentedMode()) {
									updateStreamingQuality();
								}
								if (screenshotClient == null || !screenshotClient.isCapturing()) {
									screenshotClient = new IosScreenImageReader(deviceInfo);
								}
							}
						} else {
							if (agent.supportsSlicedImages()) {
								screenshotClient = new IosSlicedImageReader(deviceInfo);
							} else {
								screenshotClient = new IosImageReader(deviceInfo);
							}
						}
					} else {
						throw new IllegalStateException("Can not access DHM for remote device " + deviceInfo.getSerialNumber());
					}
					notifyScreenshotStart(deviceInfo, useValeria);
				} else {
					initNativeScreenshot();
				}
				screenshotClient.setListener(new ScreenCaptureHandler(this));

				_log.info("Using " + screenshotClient.getClass() + " to connect to " + deviceInfo.getSerialNumber());
			}
			return screenshotClient;
		}
	}

	/**
	 * When the agent needs a screen size, it is read from the automation, whose own image rate is
	 * then set to 0.
	 */
	private IosScreenshotSupplier createSupplier(CloudAgentClient agent) {
		Dimension screenSize = null;
		if (agent.requiresScreenSize()) {
			IosDevice automation = getUiAutomation();
			if (automation == null || !automation.isAlive()) {
				automation = getUiAutomation();
			}
			screenSize = automation.getScreenSize();
			automation.setImageRate(0);
		}
		return IosScreenshotSupplier.getInstance(deviceInfo, screenSize);
	}

	/**
	 * Tries the streaming client first and falls back to NativeScreenshotSupplier at the
	 * configured quality when none is capturing.
	 */
	private void initNativeScreenshot() {
		int quality = TunableDeviceProperty.QUALITY_IOS.readAsIntProperty(deviceInfo);

		initStreamingScreenshotClient(quality);
		if (screenshotClient == null || !screenshotClient.isCapturing()) {
			closeScreenshotClient();
			screenshotClient = NativeScreenshotSupplier.create(deviceInfo.getSerialNumber(), quality);
		}
	}
	
	private void updateStreamingQuality() {
		initStreamingScreenshotClient(TunableDeviceProperty.QUALITY_IOS.readAsIntProperty(deviceInfo));
	}
	
	/**
	 * Only for iOS 9 and up in instrumented mode. With the streaming property off the client is
	 * set to null for the caller's fallback; otherwise a ScreenshotClient is acquired over a
	 * socket supplier. Remote devices with an agent at version 10.9 and a remote API type other
	 * than "http" use openScreenStream, and all others use the bridge's XCTEST_IMAGES socket. Any
	 * failure leaves the client null.
	 */
	private void initStreamingScreenshotClient(int quality) {
		if (isIos9Plus() && isInstrumentedMode()) {
			if (!StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
				screenshotClient = null;
			} else if (isIos9Plus() && isInstrumentedMode()) {
				try {
					IosDevice automation = getUiAutomation();
					if (automation == null || !automation.isAlive()) {
						automation = getUiAutomation();
					}
					closeScreenshotClient();
					Supplier<Socket> screenshotSupplier = null;
					if (deviceInfo.isRemote()) {
						boolean useHttpApi = AgentRegistry.getInstance().hasAgentVersion(deviceInfo.getAgentAddress(), "10.9");
						boolean isJsonStream = StudioConfiguration.getInstance().getStringProperty(ProjectProperty.CLOUD_REMOTE_API_TYPE).equals("http");
						if (useHttpApi && !isJsonStream) {
							screenshotSupplier = this::openScreenStream;
						} else {
							screenshotSupplier = () -> {
								try {
									return usbBridge.getBridgeSocket(BridgePort.XCTEST_IMAGES);
								} catch (Exception e1) {
									throw new InternalException(e1, "Failed to create connection with Screenshot supplier",
													InternalException.DEVICE_INTERACTION);
								}
							};
						}
					} else {
						screenshotSupplier = () -> {
							try {
								return usbBridge.getBridgeSocket(BridgePort.XCTEST_IMAGES);
							} catch (Exception e1) {
								throw new InternalException(e1, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
							}
						};
					}
					screenshotClient = ScreenshotClient.acquire(screenshotSupplier, deviceInfo, automation, new DeviceImageRate(50, deviceInfo).get());
					automation.setQuality(quality);
					_log.debug("Using PaltielXScreenshotClient for device:" + deviceInfo.toString());
				} catch (Exception exception) {
					_log.error("Failed to use  PaltielXScreenshotClient to connect to " + deviceInfo.getSerialNumber() + " with exception" + exception + "Will use Titan.");
					screenshotClient = null;
				}
			}
		}
	}

	/**
	 * Opens an agent screen-stream session named by a random UUID and wraps its input stream in a
	 * ScreenStreamSocket, so the streaming client can treat it as a socket.
	 */
	private Socket openScreenStream() {
		try {
			CloudAgentClient agent = AgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress());
			String[] args = deviceInfo.getAgentAddress().split(":");
			int port = Integer.parseInt(args[1]);
			IosScreenStreamService service = AgentManagementClientFactory.createIosScreenStreamService(args[0], port, 30000, agent.isSecured());
			String sessionId = UUID.randomUUID().toString();
			InputStream input = service.startScreenStream(deviceInfo.getSerialNumber(), sessionId);
			return new ScreenStreamSocket(this, input, service, sessionId);
		} catch (Exception e1) {
			throw new InternalException(e1, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * True only when a provider exists and is capturing; many mode checks in this class depend on
	 * it.
	 */
	public boolean isScreenConnected() {
		return screenshotClient != null && screenshotClient.isCapturing();
	}

	/**
	 * Alert rules need cloud 10.8 and running all alert handlers needs 10.9; both call the
	 * uiAutomation field directly.
	 */
	public void setParameters(Map<String, Object> parameters) {
		requireCloudVersion(10, 8);
		uiAutomation.setAlertsHandlingRules(parameters);
	}

	public void runWithParameters(Map<String, Object> parameters) {
		requireCloudVersion(10, 9);
		uiAutomation.handleAllAlerts(parameters);
	}

	/**
	 * Needs cloud 11.2 for remote devices.
	 */
	public void activateVoiceAssistance(String text) {
		requireCloudVersion(11, 2);
		getUiAutomation().activateVoiceAssistance(text);
	}

	/**
	 * Returns null when there is no socket. Otherwise it returns the stream of a connected, open
	 * socket at once, and if not it sleeps in one-second steps while reconnecting and tries again,
	 * turning a second failure into a RuntimeException.
	 */
	final InputStream getIn() {
		if (isSocketNull()) {
			return null;
		}

		if (!reconnecting && isSocketConnected() && !isSocketClosed()) {
			try {
				return getInputStream();
			} catch (IOException e) {
				_log.warn(e.getMessage());
			}
		}
		do {
			ThreadUtils.sleep(1000);
		} while (reconnecting);
		try {
			return getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as getIn except that it does not check isSocketConnected; callers treat null as no
	 * instrumentation stream.
	 */
	private OutputStream getOut() {
		if (isSocketNull()) {
			return null;
		}
		if (!reconnecting && !isSocketClosed()) {
			try {
				return getOutputStream();
			} catch (IOException e) {
				_log.warn(e.getMessage());
			}
		}
		do {
			ThreadUtils.sleep(1000);
		} while (reconnecting);

		try {
			return getOutputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * False in instrumented mode, so callers use the automation path. True when a socket stream
	 * exists. Otherwise it queues a ScreenStreamTask in the background and returns false, so the
	 * current call does not use the socket.
	 */
	private boolean tryInstrumentation() {
		if (isInstrumentedMode()) {
			return false;
		}
		if (getOut() != null) {
			return true;
		}
		TaskExecutor.getInstance().submit("Try Instrumentation " + deviceInfo.getSerialNumber(), new ScreenStreamTask(this));
		return false;
	}

	/**
	 * Last front app that a connection attempt was made for; it stops repeated attempts while the
	 * same app stays in front.
	 */
	String lastFrontApp = null;

	/**
	 * Reads the front app from the remote agent or from the local instruments connection, and
	 * calls init with a 5 s wait only when it differs from the last attempt and is not a
	 * "com.apple." bundle. Failures are logged and return false.
	 */
	final boolean tryConnectFrontApp() {
		String currFront = "com.apple";
		if (deviceInfo.isRemote()) {
			IosDevicesService service = null;
			try {
				String[] args = deviceInfo.getAgentAddress().split(":");
				int port = Integer.parseInt(args[1]);
				service = AgentManagementClientFactory.createIosService(args[0], port, 30000, deviceInfo.isAgentSecured());
				currFront = service.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
			} catch (Exception e) {
				// ignore - use default
			} finally {
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
			}
		} else {
			currFront = InstrumentsConnection.getConnection(deviceInfo.getSerialNumber()).getCurrentBundleId();
		}

		if (!currFront.equals(lastFrontApp) && !currFront.startsWith("com.apple.")) {
			lastFrontApp = currFront;
			try {
				_log.info("Try to init connection to instrumentation. Last bundle id: " + lastFrontApp);
				init(5000);
				if (isSocketNull()) {
					_log.info("Init connection to " + lastFrontApp + " succeeded");
					lastFrontApp = null;
					return true;
				}
			} catch (Exception e) {
				_log.warn("Init connection to " + lastFrontApp + " failed", e);
			}
			_log.info("Init connection to " + lastFrontApp + " failed");
		}
		return false;
	}

	@Override
	public void setScreenMode(ScreenRunMode mode) {
		try {
			if (false) {
				throw (IOException) null;
			}
			// RUN, ONCE and RATE_500 send 500, PAUSE sends 60000 and RATE_3000 sends 3000 as the
			// SetFrameRate value; other modes send nothing.
			switch (mode) {
				case RUN:
					setFrameRate(500, getOut());
					break;

				case PAUSE:
					setFrameRate(60000, getOut());
					break;

				case ONCE:
					setFrameRate(500, getOut());
					break;

				case RATE_500:
					setFrameRate(500, getOut());
					break;

				case RATE_3000:
					setFrameRate(3000, getOut());
					break;

				default:
					break;
			}
		} catch (IOException e) {
			_log.error("could not set screen capture timing");
		}
	}

	/**
	 * Runs a script through the automation, creating one if needed, and returns its output.
	 */
	public String runUiScript(String script) {
		if (hasUiAutomation()) {
			return getUiAutomation().runScript(script);
		}
		return "UIAutomation not available.";
	}

	/**
	 * The request is sent before the key is checked, so an unsupported key still costs one HTTP
	 * call before the RuntimeException.
	 */
	@Override
	public String getAppInfo(AppInfoKey key) {
		final ByteArrayOutputStream os = sendRequest(key.getParam(), Collections.<String, String>emptyMap());
		if (key == AppInfoKey.APP_INFO || key == AppInfoKey.BUNDLE_IDENTIFIER
						|| key == AppInfoKey.URL_SCHEMES || key == AppInfoKey.BUNDLE_VERSION
						|| key == AppInfoKey.BUNDLE_VERSION_STR) {
			try {
				return new String(os.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get App information (" + key + ") data", e);
			}
		} else {
			throw new RuntimeException("Unknown App info param: " + key);
		}
	}

	/**
	 * Asks the app over HTTP whether its view appeared; any reply other than "true", ignoring
	 * case, gives false.
	 */
	public boolean isViewAppeared() {
		ByteArrayOutputStream os = sendRequest("viewDidAppear", Collections.<String, String>emptyMap());
		try {
			return Boolean.parseBoolean(new String(os.toByteArray(), "UTF-16"));
		} catch (Exception e) {
			throw new RuntimeException("Could not get information : isViewLoaded ", e);
		}
	}

	/**
	 * Returns true when no automation is available; otherwise runs the page script and checks the
	 * reply for status":true.
	 */
	public boolean isElementValidAtPoint(int x, int y, boolean useTarget) {
		if (!hasUiAutomation()) {
			return true;
		}
		String ans = getUiAutomation()
						.runScript(String.format("isElementValidAtPoint({x:%d, y:%d}, %s);", x, y, (useTarget ? "true" : "false")));
		return ans.contains("status\":true");
	}

	/**
	 * The flag is put into the request path as "nonSleepingMode?key=true" or "false"; the reply is
	 * parsed as a boolean.
	 */
	public boolean setNonSleepingMode(boolean enabled) {
		ByteArrayOutputStream os = sendRequest("nonSleepingMode?key=" + enabled, Collections.<String, String>emptyMap());
		try {
			return Boolean.parseBoolean(new String(os.toByteArray(), "UTF-16"));
		} catch (Exception e) {
			throw new RuntimeException("Could not set the application to non sleeping mode :" + enabled, e);
		}
	}


	/**
	 * Sets the interval on the screenshot provider, creating one if needed.
	 */
	public void setImageInterval(long i) {
		getScreenshotClient().setInterval(i);
	}

	protected synchronized BufferedImage getCaptureImage() {
		return captureImage;
	}

	protected synchronized void setCaptureImage(BufferedImage captureImage) {
		this.captureImage = captureImage;
	}

	private boolean isIos9Plus() {
		return appiphoneDevice.isIos9OrLater();
	}

	/**
	 * Defaults to true when the cloud server data cannot be read.
	 */
	private boolean isFastScreenEnabled() {
		CloudServerCache cache = CloudServerCache.CACHE;
		CloudServerDeviceInfo info = cache.getCloudServerDeviceInfo(appiphoneDevice.getDeviceInfo().getSerialNumber());
		boolean fastScreenEnabled = true;
		try {
			fastScreenEnabled = info.getFastScreenEnabled();
		} catch (Exception e) {
			_log.info("Cannot get fast screen enabled flag from cloud server: " + deviceInfo.getSerialNumber() + " Will use default value: true");
		}
		_log.info("Is fast screen enabled for device: " + deviceInfo.getSerialNumber() + " value: " + fastScreenEnabled);

		return fastScreenEnabled;
	}

	/**
	 * Needs a non-empty event list, instrumented mode and iOS 9 or later. Points are first mapped
	 * through the device model and then through the automation's own convert before the JSON
	 * gesture is built. The timeout is 4000 ms plus the latest event offset, so a latest offset of
	 * 1500 ms gives 5500 ms.
	 */
	@Override
	public void performGesture(List<UiEvent> uiEvents) {
		super.performGesture(uiEvents);
		if (null == uiEvents || uiEvents.isEmpty()) {
			throw new InternalException(null, "Missing gesture events to perform.", InternalException.INTERNAL_ERROR);
		}
		if (!isInstrumentedMode()) {
			throw new InternalException(null, "Gestures are only supported in full-control mode.",
					InternalException.USER_INPUT_ERROR);
		}
		if (!isIos9Plus()) {
			throw new InternalException(null, "This feature is supported only on iOS version 9 and above",
					InternalException.USER_INPUT_ERROR);
		}

		_log.debug("Perform gesture - convert coordinates to device coordinates.");
		List<UiEvent> modifiedEvents = 
				uiEvents.stream()
				.map(e -> e.transform((PointConverter) this::convertPoint))
				.collect(Collectors.toList());
		_log.debug("Perform gesture - convert points for UiAutomation.");
		modifiedEvents =
				modifiedEvents
				.stream()
				.map(e -> e.transform((PointConverter) getUiAutomation()::convert))
				.collect(Collectors.toList());
		_log.debug("iOS - Building gesture to be sent to the device.");
		IosGestureBuilder gestureBuilder = IosGestureBuilder.builder();
		modifiedEvents.forEach(gestureBuilder::addEvent);
		final int BASE_COMMAND_TIMEOUT = 4000;
		int actualTimeout = BASE_COMMAND_TIMEOUT + gestureBuilder.getMaxOffsetForEventInMs();
		_log.debug("iOS = gesture built. XCAutomation will perform the  gesture. Timeout for command: " + actualTimeout);
		getUiAutomation().performGesture(gestureBuilder.toJson(), actualTimeout);
	}

	/**
	 * Throws OperationNotSupportedForVersionException when the remote agent is older than
	 * major.minor.
	 */
	private void requireCloudVersion(int major, int minor) {
		if (!isCloudVersionSupported(major, minor)) {
			throw new OperationNotSupportedForVersionException("Operation is not supported on cloud with version prior to " + major + "." + minor);
		}
	}

	/**
	 * Local devices always pass. Remote devices look up the agent, refresh the registry once if it
	 * is missing, and throw InternalException if it is still missing.
	 */
	public boolean isCloudVersionSupported(int major, int minor) {
		if (!deviceInfo.isRemote()) {
			return true;
		}
		CloudAgentClient agent = Optional.ofNullable(AgentRegistry.getInstance()
						.findAgent(deviceInfo.getAgentAddress()))
						.orElseGet(
										() -> {
											CloudAgentClient agentClient = null;
											try {
												AgentRegistry.getInstance().refreshAgent(deviceInfo.getAgentAddress(), deviceInfo.isAgentSecured());
												agentClient = AgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress());
											} catch (Exception e) {
												_log.error("Can't verify operation is supported on cloud agent");
											}
											return agentClient;
										});
		if (null == agent) {
			throw new InternalException(null, "Can't verify operation is supported on cloud agent",
							InternalException.INTERNAL_ERROR);
		}
		return agent.isVersionAtLeast(major, minor);
	}

	/**
	 * Maps a screen point to device coordinates with the current device model and the landscape
	 * flag.
	 */
	private Point convertPointCoordinates(int x, int y) {
		IPhoneModel iPhoneModel = getDeviceModel();
		return new Point(iPhoneModel.getX(landscape, x), iPhoneModel.getY(landscape, y));
	}

	private Point convertPoint(Point p) {
		return convertPointCoordinates(p.x, p.y);
	}

	/**
	 * Same as captureScreenData.
	 */
	@Override
	public Screen captureScreen(boolean updatedImageRequired) {
		return captureScreenData(updatedImageRequired);
	}



}
