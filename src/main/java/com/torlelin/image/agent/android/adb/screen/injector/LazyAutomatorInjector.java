/*
 * Drives an Android device through a uiautomator client built on demand, the first time an
 * operation needs it. Most methods call init(), which under a lock creates the client (the
 * instrumentation variant or the classic one, chosen by the flag that startAutomator sets). init()
 * then attaches the screen server and value listener and starts the monitor, retrying once on
 * failure. close terminates the client and sets the field back to null, so the next init() builds
 * a fresh one. setScreenMode, getScreenState, getScreenOrientation, isActivityRestricted,
 * setScreenshotEnabled, getFrame, execute and findElement skip init() and use whatever client
 * already exists. Keyboard text goes over a separate socket that is opened lazily.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AutomatorWebElement;
import com.torlelin.device.android.InstrumentationSocket;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.ScreenState;
import com.torlelin.device.android.UiAutomatorClient;
import com.torlelin.device.android.UiAutomatorInstrumentation;
import com.torlelin.device.android.UiAutomatorScreenClient;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.ValueListener;
import com.torlelin.device.RecordingSettings;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class LazyAutomatorInjector extends AbstractInjector implements ScreenInjector {
	private static Logger _log = Logger.getLogger(LazyAutomatorInjector.class);

	protected final RecordingSettings recordingSettings;
	private final HashMap<String, String> settings;
	private final ValueChangeListener valueListener;
	protected final DeviceLogger stepReporter;
	private final PortForwarder forwarder;
	private final AndroidDevice deviceConnection;
	private final AdbExecutor deviceContext;
	/**
	 * Opened on the first sendKeyboardText and set back to null after a failed send, so the next
	 * call reconnects.
	 */
	private InstrumentationSocket keyboardClient = null;
	protected ValueListener displayInfo;
	/**
	 * Volatile so that methods reading it without the lock see the value assigned inside init();
	 * null means no client exists yet or it was terminated.
	 */
	private volatile UiAutomatorClient automator = null;
	private final Lock lock = new ReentrantLock();
	/**
	 * Read by createAutomator. It only takes effect when a new client is built, that is, when none
	 * exists.
	 */
	private boolean useNewAutomator;

	/**
	 * Stores the dependencies; the automator itself is created lazily on first use.
	 */
	public LazyAutomatorInjector(AbstractDeviceInfo device, PortForwarder forwarder, RecordingSettings recordingSettings
			, HashMap<String, String> propertyContainer, DeviceLogger stepReporter
			, ValueChangeListener valueListener, ValueListener displayInfo, AndroidDevice deviceConnection,
			AdbExecutor deviceContext) {
		super();
		this.recordingSettings = recordingSettings;
		this.settings = propertyContainer;
		this.device = device;
		this.forwarder = forwarder;
		this.stepReporter = stepReporter;
		this.valueListener = valueListener;
		this.displayInfo = displayInfo;
		this.deviceContext = deviceContext;
		this.deviceConnection = deviceConnection;
	}


	/**
	 * Creation under the lock: the null check is made while holding the lock, so no caller of init()
	 * sees an automator before it is fully set up and two threads never both build one. A failed
	 * attempt is retried once; if the retry also fails, the first exception is rethrown as the
	 * cause.
	 */
	private void init() {
		try {
			lock.lock();
			if (null == automator) {
				try {
					_log.info("try to init automator");
					createAutomator();
					setupAutomator();
					startMonitor();
				} catch (Exception e) {
					_log.warn("initAutomator: Failed to init automator. Retrying..", e);
					// release whatever the failed attempt left open before retrying
					close();
					try {
						createAutomator();
						setupAutomator();
						startMonitor();
					} catch (Exception ex) {
						String msg = "Failed to init automator";
						_log.error(msg, ex);
						close();
						throw new InternalException(e, msg, InternalException.DEVICE_INTERACTION);
					}
				}
				_log.info("initAutomator: automator = " + (null != automator));
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void sendKeyboardText(String text) {
		if (null == keyboardClient) {
			try {
				// Obtains a forwarded address for port 7365 under the name keyboard. Any failure
				// to forward or connect becomes an INTERNAL_ERROR.
				InetSocketAddress keyboardAddress = forwarder.forward(-1, 7365, "keyboard");
				keyboardClient = new InstrumentationSocket(keyboardAddress, SocketFactory.getDefault());
			} catch (Exception e) {
				throw new InternalException(e, "Unable to forward to keyboard", InternalException.INTERNAL_ERROR);
			}
		}
		try {
			keyboardClient.sendText(text);
		} catch (InternalException e) {
			// Only InternalException is caught. The socket is closed and dropped so the next call
			// forwards again, and the exception is rethrown.
			keyboardClient.close();
			keyboardClient = null;
			throw e;
		}
	}

	private void closeKeyboard() {
		if (null != keyboardClient) {
			try {
				this.keyboardClient.close();
			} catch (Exception e) {
			}
			keyboardClient = null;
		}
	}

	private void createAutomator() {
		// Create Automator client
		try {
			stepReporter.logInfo("\t \t3.5.1 Create Automator - 1st try");
			
			// Picks the instrumentation client when useNewAutomator is set and the classic client
			// otherwise. An existing instance is kept and only re-initialised below.
			if (automator == null) { 
				automator = useNewAutomator ? new UiAutomatorInstrumentation(device, forwarder, deviceContext, stepReporter,settings, deviceConnection,recordingSettings) :
													new UiAutomatorClient(device, forwarder, deviceContext, stepReporter, settings, deviceConnection,recordingSettings);

			}			
			stepReporter.logDetails("\t \t3.5.1 Create Automator - 1st try", "Success");
			stepReporter.logDetails("Device Host Machine Connectivity", "Success");
		} catch (Exception e) {
			stepReporter.logException("\t \t3.5.1 Create Automator - 1st try", "Failure", e);
			throw e;
		}

		// Init Automator
		try {
			stepReporter.logInfo("\t \t3.5.2 Init Automator - 1st try");
			// Second phase after construction. A failure here is logged and rethrown, so init()
			// can close the half-built client and retry.
			automator.init();
			stepReporter.logDetails("\t \t3.5.2 Init Automator - 1st try", "Success");
			stepReporter.logDetails("Device Host Machine Connectivity", "Success");
		} catch (Exception e) {
			stepReporter.logException("\t \t3.5.2 Init Automator - 1st try", "Failure", e);
			throw e;
		}
	}

	@Override
	public void close() {
		stopMonitor();
		// Stops the monitor first, then terminates the client; when no client exists, only the
		// monitor is stopped.
		terminateAutomator();

	}

	private void terminateAutomator() {
		// Errors from terminate are ignored. The field is cleared in every case, which makes the
		// next init() build a new client.
		if (null != automator) {
			try {
				lock.lock();
				try {
					_log.debug("Close UiAutomator");
					automator.terminate();
				} catch (Exception e) {
				}
				automator = null;
			} finally {
				lock.unlock();
			}
		}
	}

	private void attachMonitor(ValueChangeListener monitor) {
		automator.setScreenListener(monitor);
	}

	public void setupAutomator() {
		int signalServerPort = 0;
		try {
			// Any exception here, including recordingSettings being null, leaves the port at 0.
			signalServerPort = recordingSettings.getZ();
		} catch (Exception e) {

		}
		// Requires a non-null automator, so it can only run after createAutomator.
		automator.setScreenServer(new UiAutomatorScreenClient(signalServerPort, device, stepReporter,
				displayInfo));
		attachMonitor(valueListener);

	}

	@Override
	public void setScreenMode(ScreenRunMode mode) {
		automator.setScreenRunMode(mode);
	}

	@Override
	public String getScreenState() {
		return automator.getCurrentApp();

	}

	@Override
	public String getScreenOrientation() {
		return automator.getActivityRestriction();
	}

	@Override
	public boolean isActivityRestricted(String restrict) {
		String s = automator.getRestrictActivity();

		// Case-insensitive prefix match. For example, activity "com.Example.Main" with restrict
		// "com.example" returns true. A null activity returns false, and a null restrict throws
		// NullPointerException.
		if (s != null && s.toLowerCase().startsWith(restrict.toLowerCase()))
			return true;
		else
			return false;
	}

	@Override
	public void startAutomator(Boolean keyboardCapture, boolean useNew) {
		// Must be set before init() so that createAutomator picks the requested client type.
		this.useNewAutomator = useNew;
		init();
		// The keyboardCapture flag is what switches screenshots on or off after the client is
		// ready.
		setScreenshotEnabled(keyboardCapture);
	}

	@Override
	public void setScreenshotEnabled(boolean enabled) {
		
		try {
			automator.setScreenActive(enabled);
		} catch (IOException e) {
			// Only IOException is caught and logged; other exceptions reach the caller.
			_log.warn("Failed to change uiautomator screenshot status");
		}
	}

	@Override
	public ScreenState getFrame(long i) {
		return automator.getScreenFrame(i);
	}

	@Override
	public boolean isAppInstalled(String packageName) {
		init();
		return automator.isAppInstalled(packageName);
	}

	@Override
	public void swipe(int startX, int startY, //
			int endX, int endY, int duration, //
			long downTime, boolean useSubIntervals,
			Dimension screenSize) {
		try {
			// init() sits inside the try, so a failure to create the client is also only logged
			// here.
			init();
			automator.captureRegion(duration, startX, startY, endX, endY, //
					downTime, useSubIntervals,
					screenSize);
		} catch (Exception e) {
			_log.error("Error in swipe", e);
		}

	}

	@Override
	public void sendText(String text, int millis, boolean enterBefore) {
		init();
		automator.typeText(text, millis, enterBefore);

	}

	@Override
	public void setDeviceProperty(String prop) {
		init();
		automator.startApp(prop);
	}

	@Override
	public String getDeviceProperty() {
		init();
		return automator.getOsVersion();
	}

	@Override
	public boolean touchDownChecked(int x, int y, boolean enhance) {
		try {
			init();
			// Any failure, including one from init(), is logged and reported as false.
			return automator.setTouchState(x, y, enhance);
		} catch (Exception e) {
			_log.error("Failed to touch down", e);
			return false;
		}
	}

	@Override
	public void setFrameRate(int rate) {
		init();
		automator.setFrameRate(rate);
	}

	@Override
	public void setQuality(int rate) {
		init();
		automator.setQuality(rate);

	}

	@Override
	public void setRefreshRate(int rate) {
		init();
		automator.setDensity(rate);
	}

	@Override
	public boolean touchUpChecked(int x, int y, boolean enhance) {
		// Here init() is outside the try, so a creation failure throws instead of returning false.
		init();
		try {
			return automator.dragTo(x, y, enhance);
		} catch (Exception e) {
			_log.error("Failed to touch up", e);
			return false;
		}
	}

	@Override
	public void touchMove(int x, int y) {
		init();
		if (null != automator) {
			automator.touchMove(x, y);
		}
	}

	@Override
	public String getDeviceTime() {
		init();
		if (null != automator) {
			return automator.getCurrentScreenInfo();
		} else {
			return null;
		}
	}

	@Override
	public String execute(String... args) {
		// No init(): without an existing client this returns null rather than creating one.
		if (null != automator) {
			return automator.executeShell(args);
		} else {
			return null;
		}
	}

	@Override
	public AutomatorWebElement findElement(String prop, String value, int timeout) {
		// Binds the element to the current client without calling init(); refreshBounds queries it
		// right away.
		AutomatorWebElement res = new AutomatorWebElement(automator, prop, value, timeout);
		res.refreshBounds();
		return res;
	}

	@Override
	public void pinch(boolean direction, boolean put, int x, int y, int distance) {
		init();
		automator.setSensor(direction, put, x, y, distance);
	}

	@Override
	public void setFlickSwipe(boolean flick) {
		init();
		automator.setVerbose(flick);
	}

	@Override
	public void flickSwipe(int startX, int startY, int endX, int endY, int segments) {
		init();
		automator.swipe(startX, startY, endX, endY, segments);
	}

	@Override
	public void startBatteryMonitor(boolean isMonitorBattery) {
		init();
		automator.setKeepAwake(isMonitorBattery);
	}

	@Override
	public void resetScreen() {
		init();
		automator.bringToFront();
	}

	@Override
	public String getScreenInfo() {
		init();
		return automator.getDeviceName();
	}

	@Override
	public void setBlockInstructions(BlockInstractions _blockList) {
		init();
		automator.setBlockList(_blockList);
	}

	@Override
	public Dimension getScreenSize() {
		init();
		String displayMetrics = automator.getDisplayMetrics();
		Gson gson = new Gson();
		// Same Gson mapping as elsewhere: JSON width and height become the Dimension fields, and a
		// null string gives null.
		return gson.fromJson(displayMetrics, Dimension.class);
	}

	@Override
	public void touchUp(int x, int y) {
		init();
		automator.touchUp(x, y);
	}

	@Override
	public void touchDown(int x, int y) {
		init();
		automator.touchDown(x, y);
	}

	@Override
	public void click(int x, int y) {
		init();
		automator.tap(x, y);
	}

	@Override
	public void doubleClick(int x, int y, long millis) {
		init();
		automator.tapAndHold(x, y, millis);

	}

	@Override
	public void longClick(int x, int y, int timeToHold) {
		init();
		automator.tapAndHoldAt(x, y, timeToHold);
	}

	@Override
	public OperationResult sendTextToElement(UiNode node, String... param) {
		init();
		// Only the first varargs value is sent; calling with no values throws
		// ArrayIndexOutOfBoundsException.
		return automator.runAction(node.getPropertyValue("class"), node.getVisibleBounds().x, node.getVisibleBounds().y,
				node.getVisibleBounds().width, node.getVisibleBounds().height, param[0]);
	}


	@Override
	public OperationResult swipeTextOnElement(UiNode node, String... param) {
		init();
		// Same arguments as sendTextToElement, but routed to the client's asynchronous action.
		return automator.runActionAsync(node.getPropertyValue("class"), node.getVisibleBounds().x,
				node.getVisibleBounds().y, node.getVisibleBounds().width, node.getVisibleBounds().height, param[0]);
	}

	@Override
	public void startScreenMonitor() {
		init();
		// The returned lock state is discarded; the effect of this method is the init() and the
		// call itself.
		automator.isLocked();
	}
}
