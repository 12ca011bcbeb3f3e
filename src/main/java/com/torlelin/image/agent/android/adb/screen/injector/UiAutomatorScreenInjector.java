/*
 * Drives an Android screen through a UI Automator injector: initialize picks a cloud or lazy local
 * injector, which then carries touches, keys and text. sendTouch optionally starts a minicap
 * stream client, and renderFrame installs a capture thread wired to that client and to the
 * injector as frame source. Screen size, orientation and screenshots are read from the capture
 * thread, with display metrics from the injector. close shuts the injector first, then releases
 * the minicap client and capture thread.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.RecordingSettings;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.VisibilityLevel;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.monitor.DeviceMonitorManager;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class UiAutomatorScreenInjector extends AbstractInputEventHandler implements DeviceScreen {
	private static Logger _log = Logger.getLogger(UiAutomatorScreenInjector.class);

	public DeviceInfo deviceInfo;

	private ScreenInjector touchInjector = null;

	private ScreenCaptureThread screenCapturer;

	private MinicapClient minicapClient;

	private final boolean uiAutomatorSupported;
	private final boolean secureMode;

	/**
	 * Filled on the first successful getDisplaySize call and reassigned only there, when it is
	 * swapped to match orientation.
	 */
	private Dimension cachedDisplaySize;

	public UiAutomatorScreenInjector(DeviceInfo deviceInfo, boolean uiAutomatorSupported, boolean secureMode) {
		this.deviceInfo = deviceInfo;
		this.uiAutomatorSupported = uiAutomatorSupported;
		this.secureMode = secureMode;
	}

	/**
	 * Throws InternalException when UI Automator is unsupported; otherwise touchInjector is always
	 * set and started before returning.
	 */
	public void initialize(RecordingSettings recordingSettings, HashMap<String, String> configuration, ValueChangeListener valueListener, DeviceLogger logger,
	        PortForwarder portForwarder, boolean includePropertiesInScript, AndroidDevice droid, AdbExecutor executor,boolean isAnswer) throws java.io.IOException {
		if (!uiAutomatorSupported) {
			throw new InternalException(null, "Cannot initialize UIAutomator. Your device is either too old or UIAutomator has been disabled for it"
			        + deviceInfo.getSerialNumber(), InternalException.OPERATION_FAILURE);
		}
		// For a remote device with properties in the script, a cloud agent newer than 10.1 gets
		// the cloud injector; this path returns early and skips app restrictions.
		if (includePropertiesInScript && deviceInfo.isRemote()) {
			CloudAgentClient cloudAgentClient = AbstractAndroidDevice.resolveAgent(deviceInfo);
			if (cloudAgentClient != null && cloudAgentClient.isVersionAbove10_1()) {
				touchInjector = (new CloudAutomatorInjector(deviceInfo, logger, valueListener));
				touchInjector.startAutomator(isAnswer, secureMode);
				return;
			}
		}
		touchInjector = new LazyAutomatorInjector(deviceInfo, portForwarder, recordingSettings, configuration, logger, valueListener,
		        DeviceMonitorManager.getInstance().getMonitor(deviceInfo.getMonitorId()), droid, executor);
		touchInjector.startAutomator(isAnswer, secureMode);
		initAppRestrictions();
	}

	/**
	 * Only remote devices fetch restricted activities; any failure is logged as a warning so
	 * initialization still succeeds.
	 */
	private void initAppRestrictions() {
		if (deviceInfo.isRemote()) {
			try {
				BlockInstractions blockInstructions = CloudServerClient.getInstance().getRestrictedActivities();
				touchInjector.setBlockInstructions(blockInstructions);
			} catch (Exception e) {
				_log.warn("Can not init uiautomator app restrict",e);
			}
		}
	}

	@Override
	public ScreenInjector getCursor() {
		return touchInjector;
	}

	@Override
	public ScreenCaptureThread getState() {
		return screenCapturer;
	}

	@Override
	public void setMirrored(boolean flipped) {
		if (screenCapturer != null) {
			screenCapturer.setRedToBlue(flipped);
		}
	}

	public MinicapClient getMinicapClient() {
		return minicapClient;
	}
	
	@Override
	public Dimension getPreferredSize(){
		// Legacy matching works on captured image pixels, so it uses the screenshot size; other
		// modes use the device display metrics.
		if(VisibilityLevel.LEGACY_MODE.equals(ElementFinder.getInstance().getMatchMode())) {
			return getPhysicalScreenSize();
		} else {
			return getDisplaySize();
		}
	}

	public Dimension getDisplaySize() {
		try {
			// The injector is asked only once; later calls reuse the cached value.
			if(cachedDisplaySize == null) {
				cachedDisplaySize = touchInjector.getScreenSize();
			}
			// swap width and height when they don't match the current orientation
			if(isLandscape() && cachedDisplaySize.height > cachedDisplaySize.width || (!isLandscape() && cachedDisplaySize.height < cachedDisplaySize.width)) {
				// Example: a cached 1080x1920 size while landscape becomes 1920x1080, and this
				// swapped value stays cached.
				cachedDisplaySize = new Dimension(cachedDisplaySize.height, cachedDisplaySize.width);
			}
		} catch (Exception e) {
			_log.error("Failed to get the screen display metrics - " + e.getMessage());
			_log.info("will get the physical screen size instead");
			// Any failure in the injector query falls back to the captured image size, which may
			// be null.
			return getPhysicalScreenSize();
		}
		return cachedDisplaySize;
	}

	public Dimension getPhysicalScreenSize() {
		// Without a capture thread there is no image, so the size is unknown.
		if (screenCapturer == null) {
			return null;
		}
		Dimension res = screenCapturer.getImageSize();
		// The size is known only after a frame has been captured, so one screenshot is taken to
		// fill it; errors are reported and the result may still be null.
		if (res == null) {
			try {
				getScreenshot(true);
			} catch (Exception e) {
				ErrorReporter.getInstance().logException(e);
			}
			res = screenCapturer.getImageSize();
		}
		return res;
	}

	@Override
	public ScreenFrame getScreenshot(boolean applyTransforms) {
		if (screenCapturer == null) {
			return null;
		}
		// The second argument tells the capture thread whether a minicap stream client exists.
		return screenCapturer.fetchFrame(applyTransforms, minicapClient != null);
	}

	@Override
	public boolean isLandscape() {
		// True only when a capture thread exists and reports landscape.
		return !(screenCapturer == null || !screenCapturer.isLandscape());
	}

	@Override
	public void setLocked(boolean locked) {
		if (screenCapturer != null) {
			screenCapturer.setLandscape(locked);
		}
	}

	public void releaseClients() {
		if (minicapClient != null) {
			minicapClient.release();
			minicapClient = null;
		}
		if (screenCapturer != null) {
			screenCapturer.close();
			screenCapturer = null;
		}
	}

	public void closeInjector() {
		if (touchInjector != null) {
			touchInjector.close();
			touchInjector = null;
		}

	}

	@Override
	public void close() {
		// The injector is closed before the capture thread, which uses it as its frame source.
		closeInjector();
		releaseClients();
	}

	@Override
	public boolean touchDown(int x, int y, boolean useSwipe) {
		touch();
		return touchInjector.touchDownChecked(x, y, useSwipe);
	}

	@Override
	public boolean touchUp(int x, int y, boolean useSwipe) {
		touch();
		return touchInjector.touchUpChecked(x, y, useSwipe);
	}

	@Override
	public boolean tap(int x, int y, boolean skipPixelRemapping) {
		touch();
		try {
			// A tap is sent as a press and a release; any exception reports failure instead of propagating.
			boolean pressed = touchInjector.touchDownChecked(x, y, false);
			boolean released = touchInjector.touchUpChecked(x, y, false);
			return pressed && released;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean onMotionEvent(HardwareKey e) {
		super.buttonDown(e);
		return false;
	}

	@Override
	public boolean onTrackballEvent(HardwareKey e) {
		super.buttonUp(e);
		return false;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		touch();

		try {
			// Alt is consumed without sending anything.
			if ((event.getKeyCode() == KeyEvent.VK_ALT)) {
				return true;
			}
			// Enter, Escape, Home and F2 are sent as brace tokens through sendText; any other key
			// sends nothing but still returns true, so false means only that sending threw.
			if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				touchInjector.sendText("{enter}", 0, true);
			}
			else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				touchInjector.sendText("{esc}", 0, true);
			}
			else if (event.getKeyCode() == KeyEvent.VK_HOME) {
				touchInjector.sendText("{home}", 0, true);
			}
			else if (event.getKeyCode() == KeyEvent.VK_F2) {
				touchInjector.sendText("{f2}", 0, true);
			}
			return true;
		} catch (Exception e) {
			_log.error("Failed to send ActionKeyType event: ", e);
			return false;
		}
	}

	@Override
	public String getKeyCharacter(KeyEvent e) {
		// The base class handles typing the key; the returned string is just its character.
		super.typeKey(e);
		return Character.toString(e.getKeyChar());
	}

	@Override
	public void sendTouch(boolean create, int sw, int sh, DeviceLogger logger,
			AndroidDevice device) {
		try {
			if (minicapClient != null) {
				_log.warn("minicap is already initialized");
			}
			// With create false nothing changes; with true any existing client is released, a
			// failed release ignored, and replaced.
			if (create) {
				if (minicapClient != null) {
					try {
						minicapClient.release();
					} catch (Exception e) {
						// a failed release of the old client is ignored
					}
				}
				// Remote devices stream through a proxy keyed by serial and unique id; local
				// devices use a proxy on the ddmlib device that also gets this object's injector.
				this.minicapClient = deviceInfo.isRemote()
						? new RemoteMinicapClientProxy(deviceInfo.getSerialNumber(),
								deviceInfo.getUniqueId(), deviceInfo.isAgentSecured()) :
									new MinicapClientProxy(logger, device.getDevice(),
											deviceInfo.getSerialNumber(), getCursor());
				minicapClient.startStream(sw, sh);
			}
		} catch (Exception e) {
			// Any failure while creating or starting the stream leaves no client, so captures fall
			// back to the non-minicap path.
			_log.error("Failed to init minicap client ", e);
			minicapClient = null;
		}
	}

	@Override
	public void renderFrame(ScreenCaptureThread newScreenshotCapture, boolean discardRotation,
			final Rotation configurationTransform, final Rotation screenshotTransform, final double scroll) {
		// The previous capture thread is closed before being replaced, so only one runs at a time.
		if (screenCapturer != null) {
			screenCapturer.close();
		}
		screenCapturer = newScreenshotCapture;
		// The minicap client is handed over only here, so sendTouch must run before renderFrame
		// for a new stream to reach the capture thread.
		newScreenshotCapture.setMinicapCollector(minicapClient);
		newScreenshotCapture.setFrameSource(touchInjector);
		// The screenshot transform serves landscape frames and the configuration transform serves
		// portrait frames.
		newScreenshotCapture.setLandscapeRotation(screenshotTransform);
		newScreenshotCapture.setPortraitRotation(configurationTransform);
		newScreenshotCapture.start();
	}

	public void typeText(String strn) {
		touchInjector.sendKeyboardText(strn);
	}

	public void setCaptureOptions(boolean waitLandscape, boolean waitPortrait){
		// Both setters here require renderFrame to have installed a capture thread first.
		screenCapturer.waitForOrientation(waitLandscape, waitPortrait);
	}
	
	public void setCaptureEnabled(boolean captureEnabled){
		screenCapturer.setOrientationReady(captureEnabled);
	}

	@Override
	public Screen getScreen(boolean applyTransforms) {
		return getScreenshot(applyTransforms);
	}

	@Override
	public Object getHandle() {
		// The handle is the minicap client, null when no stream was started or it failed.
		return getMinicapClient();
	}


}
