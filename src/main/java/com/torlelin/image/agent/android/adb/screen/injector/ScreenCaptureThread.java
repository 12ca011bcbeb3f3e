/*
 * Runs a background capture loop that pulls Android screen frames from sources selected by
 * configuration flags read once when the loop starts: a minicap client, a screenshot-enabled
 * ScreenInjector frame source, or plain ADB screenshots. Each frame is colour-swapped when
 * redToBlue is set, rotated to match the injector's landscape state, stored in the shared image
 * field and published to ScreenListenerManager with a rising index. Other threads read that shared
 * state through fetchFrame, getImageSize and waitForOrientation, which poll flags that orientImage
 * sets. close ends the loop, and every exit from the loop fires a connection event with false.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.RawImage;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ScreenState;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ScreenCaptureThread extends Thread {
	private static Logger log = Log4jConfig.getLogger(ScreenCaptureThread.class);
	// Buffer for the image
	private BufferedImage image;
	/**
	 * Frame counter, incremented by run for each successful capture and carried in every
	 * ScreenFrame; fetchFrame reports the current value without changing it.
	 */
	private int imageIndex = 0;
	/**
	 * Set by orientImage when a frame is finished and cleared by fetchFrame, so fetchFrame with
	 * wait=true blocks until a frame newer than the last fetched one exists.
	 */
	private boolean imageReady = false;
	/**
	 * Size of the latest oriented frame; orientImage updates this same instance in place, and
	 * getImageSize returns it directly.
	 */
	private Dimension size;
	// New image handling
	private AndroidDevice device;
	// device state
	private AtomicBoolean landscape = new AtomicBoolean(false);
	// image capture state
	private volatile boolean stop = false;
	// orientation of image
	private Rotation portraitRotation = Rotation._0;
	/**
	 * Rotations applied when a frame's shape disagrees with the injector's orientation: portrait
	 * defaults to _0 and landscape to _270, and the setters restore these defaults on null.
	 */
	private Rotation landscapeRotation = Rotation._270;
	private boolean paused = false;
	private AdbDevice deviceConfig;
	private boolean redToBlue = false;
	private ScreenInjector frameSource = null;
	private MinicapClient minicapCollector;
	/**
	 * True only when the last frame already matched the injector's orientation without rotation;
	 * waitForOrientation waits for it and clears it afterwards.
	 */
	private AtomicBoolean orientationReady = new AtomicBoolean(false);
	
	
	public ScreenCaptureThread(AndroidDevice device, AdbDevice deviceConfig, boolean redToBlue){
		super("Screen capture");
		this.device = device;
		this.image = null;
		this.size=new Dimension();
		this.deviceConfig = deviceConfig;
		this.redToBlue = redToBlue;
	}
	
	
	public void setRedToBlue(boolean redToBlue) {
		this.redToBlue = redToBlue;
	}

	/**
	 * Polls every 20 ms until an image exists and, with wait, until a fresh one is ready. With
	 * fast the limit is the configured frame timeout but at least 500 ms (a 300 ms setting becomes
	 * 500), otherwise 20 s. On timeout the last image is returned if there is one, else
	 * InternalException is thrown.
	 */
	public ScreenFrame fetchFrame(boolean wait, boolean fast){
		long timeoutMillis = fast ? Math.max(deviceConfig.getFrameTimeout(),500) : 20000;
		long logMillis =  fast ? 250 : 1500;
		long start = System.currentTimeMillis();
		while (image == null || (wait && !imageReady)) {
			if (System.currentTimeMillis() - start > timeoutMillis) {
				log.warn("Timeout getting image from the device: " + device.getSerialNumber());
				if (image != null)
					return new ScreenFrame(image, imageIndex, deviceConfig);
				throw new InternalException(null, "Timeout getting image from the device", InternalException.DEVICE_INTERACTION);
			}
			
			ThreadUtils.sleep(20L);
		}
		long millis = (System.currentTimeMillis() - start);
		if (millis > logMillis) {
			log.warn("Waited for image for a long time: " + millis + "ms." + " device: " + device.getSerialNumber());
		}
		// Clearing the flag means the next waiting call needs a newly oriented frame.
		imageReady = false;
		return new ScreenFrame(image, imageIndex, deviceConfig);
	}

	// wait for the screen image size
	public Dimension getImageSize() {
		long start = System.currentTimeMillis();
		// Loops only while both sides are zero; after 15 s it gives up and returns the still-empty
		// size, and interrupts do not end the wait.
		while (size.getHeight()==0&&size.getWidth()==0){
			if (System.currentTimeMillis() - start > 15000) {
				log.debug("Get dimension timeout");
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				
			}
		};
		return size;
	}
	
	public void close() {
		stop = true;
		deviceConfig.getScreenInjector().reset();
		// The interrupt wakes the loop from its sleeps so the stop flag is checked promptly.
		interrupt();
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		int framesCount = 0;
		
		int hadErrors = 0;
		// Source flags are read once here and passed to every capture, so configuration changes
		// after start do not affect this thread.
		boolean prevMinicapMode = deviceConfig.isMinicapScreenshooter();
		boolean prevAppInjectorPause = deviceConfig.isUiAutomatorScreenshooter();
		boolean prevAdbMode = deviceConfig.isAdbScreenshooter();
		boolean imageLoaded = true;
		do {
			try {
				// While paused, polls every 100 ms; close still ends the wait through stop.
				while(paused && !stop){
					Thread.sleep(100);
				}
				
				boolean captured = captureFrame(prevMinicapMode, prevAppInjectorPause, prevAdbMode);
				// Every 60 s the frame count for that window is logged and the counters reset.
				if (System.currentTimeMillis() - start > 60 * 1000) {
					captureCount  = 0;
					log.debug("total capture count (60 sec): " + deviceConfig + "(" + device.getSerialNumber() + ") :" + framesCount );
					start = System.currentTimeMillis();
					framesCount = 0;
				}
				
				// A failed capture skips publishing; continue jumps to the stop check of the
				// do-while.
				if (!captured) {
					// warn only once per failure streak
					if (imageLoaded)
						log.warn("fetch image failed");
					imageLoaded = false;
					continue;
				}
				imageLoaded = true;
				framesCount++;
				imageIndex++;
				ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(image, imageIndex, deviceConfig));

			}
			catch (ClosedByInterruptException e) {
				// An interrupted channel ends the loop at once, without counting toward the error
				// limit.
				log.warn("Screen Capture thread interrupted. device: " + device, e);
				break;
			}
			catch (Exception e) {
				// The error count never resets, so the eleventh exception in the thread's lifetime
				// ends the loop: at counts 0 to 9 each exception is logged and counted, and at 10
				// it breaks.
				if (hadErrors >= 10)
					break;
				if (!stop)
					log.warn("Exception fetching image", e);
				hadErrors ++;
			}
		} while (!stop);
		ScreenListenerManager.INSTANCE.fireNewConectionEvent(deviceConfig, false);
	}

	boolean first = true;
	long captureCount = 0;
	private boolean screenSizeReported = false;
	/**
	 * Returns true when the caller should count and publish a frame. The minicap path wins when it
	 * has an image and turns frame-source screenshots off; if minicap has no image but is alive
	 * the call reports failure, and only a stopped collector falls through to the frame-source or
	 * ADB path.
	 */
	private boolean captureFrame(boolean prevMinicapMode, boolean prevAppInjectorPause, boolean prevAdbMode)
			throws java.io.IOException, com.android.ddmlib.TimeoutException, com.android.ddmlib.AdbCommandRejectedException {
		// With no device it waits 100 ms and still reports success, or failure if interrupted.
		if (device == null) {
			log.debug("Device is not ready");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
			return true;
		}
		
		if (prevMinicapMode && minicapCollector != null) {
			BufferedImage minicapImage = minicapCollector.getImage();
			if (minicapImage != null) {
				processImage(minicapImage);
				if (frameSource!=null) {
					frameSource.setScreenshotEnabled(false);
				}
				return true;
			}
			else if (minicapCollector.isAlive()) {
				return false;
			}
			else {
				log.debug("minicap collector stopped");
			}
		}
		if(prevAppInjectorPause){
			if (frameSource!=null) {
				// Screenshots are enabled again here because the minicap path turns them off;
				// getFrame then waits up to 10 s for a frame.
				frameSource.setScreenshotEnabled(true);
				ScreenState state = frameSource.getFrame(10000L);
				if(state.img!=null){
					first = false;
					processImage(state.img);
					return true;
				}
			}
		} else if (prevAdbMode) {
			RawImage rawScreenshot = null;
			// The device object is the lock, so this screenshot call is serialized with any other
			// code synchronizing on the same device.
			synchronized (device) {
				rawScreenshot = device.getDevice().getScreenshot();
			}
			if (rawScreenshot != null) {
				log.trace("New screen shot received for device: " + device.getSerialNumber());
				convertRawScreenshot(rawScreenshot);
			} else {
				log.error("Failed getting screenshot through ADB for device " + device.getSerialNumber());
			} 
			// This path reports success after a 10 ms pause whether or not a screenshot arrived.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			return true;
		}
		return false; 
	}

	public synchronized void setLandscape(boolean landscape) {
		this.landscape.set(landscape);
	}
	
	public boolean isLandscape() {
		return landscape.get();
	}

	// Convert and adb raw image into a buffered one
	private void convertRawScreenshot(final RawImage rawImage) {
		
		// The injector is configured from the raw frame size, and its landscape state is copied
		// before the pixels are converted.
		deviceConfig.getScreenInjector().configureOnce(deviceConfig, this, rawImage.width, rawImage.height);
		setLandscape(deviceConfig.getScreenInjector().isLandscape());
		
		// Reallocating the Buffered image - if required
		RawImage	 raw = rawImage;
		int width = raw.width;
		int height = raw.height;
		if (this.image == null)
			this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		else if (this.image.getHeight() != height
				|| this.image.getWidth() != width)
			this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		// The pixel position in the RawImage buffer
		int index, indexInc;
		index = 0;
		// Bytes per pixel, used as the step through the raw buffer: 32 bpp gives 4 and 16 bpp
		// gives 2.
		indexInc = raw.bpp >> 3;
		
		// Get the pixel data
		for (int y = 0; y < raw.height; y++) {
			for (int x = 0; x < raw.width; x++, index += indexInc) {
				int value = raw.getARGB(index); // read the packed value
				// Alpha is dropped; with redToBlue the top and bottom colour bytes swap, so
				// 0x112233 becomes 0x332211.
				value&= 0x00FFFFFF;
				if (redToBlue) {
					value = (value & 0x0000FF00) | ((value & 0x00FF0000) >> 16) | ((value & 0x000000FF) << 16);
				}
				image.setRGB(x, y, value);
			}
		}
		orientImage();
	}

	private void processImage(BufferedImage img) {
		// Unlike the ADB path, the given image is used directly, and only a red/blue swap copies
		// it into a new RGB image.
		deviceConfig.getScreenInjector().configureOnce(deviceConfig, this, img.getWidth(), img.getHeight());
		image = img;
		if (redToBlue) {
			BufferedImage workingImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < image.getHeight(); ++y) {
				for (int x = 0; x < image.getWidth(); ++x) {
					int value = image.getRGB(x, y);
					value &= 0x00FFFFFF;
					value = (value & 0x0000FF00) | ((value & 0x00FF0000) >> 16) | ((value & 0x000000FF) << 16);
					workingImg.setRGB(x, y, value);
				}
			}
			image = workingImg;
		}
		orientImage();
	}

	/*To prevent a situation when we send not rotated yet image with 1 width and 2 height or vise-versa,
		we should drop such image and get a new one*/

	private void orientImage() {
		// A portrait-shaped frame while landscape is expected, or the reverse, is rotated and
		// marked not ready; a frame that already matches, including a square one, copies the
		// injector's state and marks orientation ready.
		if (deviceConfig.getScreenInjector().isLandscape() && image.getHeight() > image.getWidth()) {
			orientationReady.set(false);
			image = ImageUtils.rotate(image, landscapeRotation);
		} else if (!deviceConfig.getScreenInjector().isLandscape() && image.getHeight() < image.getWidth()) {
			image = ImageUtils.rotate(image, portraitRotation);
			orientationReady.set(false);
		} else {
			setLandscape(deviceConfig.getScreenInjector().isLandscape());
			orientationReady.set(true);
		}
		// Size and readiness are updated for every frame, and the first frame's oriented size,
		// such as 1080x1920, is reported once to the device info cache.
		size.setSize(image.getWidth(), image.getHeight());
		imageReady = true;
		if (!screenSizeReported) {
			DeviceInfoCache.getInstance().getOrCreateDeviceInfo(deviceConfig).setScreenSize(image.getWidth() + "x" + image.getHeight());
			screenSizeReported = true;
		}
	}

	public void setPortraitRotation(Rotation r){
		if (r==null)
			r = Rotation._0;
		this.portraitRotation=r;
	}

	public void setLandscapeRotation(Rotation r){
		if (r==null)
			r = Rotation._270;
		this.landscapeRotation=r;
	}

	public void setFrameSource(ScreenInjector injector){
		this.frameSource = injector;
	}

	public void setMinicapCollector(MinicapClient minicap) {
		this.minicapCollector = minicap;
	}

	public void setOrientationReady(boolean orientationReady) {
		this.orientationReady.set(orientationReady);
	}

	/**
	 * Sleeps in steps of the frame timeout (at least 500 ms, doubled for slow screens) and gives
	 * up after ten steps' worth: an 800 ms timeout on a slow screen sleeps 1600 ms per check and
	 * stops after 16 s. It waits for both the requested landscape state and a ready frame, then
	 * clears readiness so a later wait needs a new matching frame.
	 */
	public void waitForOrientation(boolean desiredOrientationLandscape, boolean slowScreen) {
		int timeoutInterval =slowScreen ? 2 : 1;
		long maxTimeSinceFrame = Math.max(deviceConfig.getFrameTimeout(),500)*timeoutInterval;
		long maxTimeOrientationChange = maxTimeSinceFrame * 10;
		long start = System.currentTimeMillis();
		while(desiredOrientationLandscape!=this.landscape.get() || !this.orientationReady.get()){
			ThreadUtils.sleep(maxTimeSinceFrame);
			if (System.currentTimeMillis() - start > maxTimeOrientationChange) {
				log.warn("Image with correct orientation has not received effectively during " + (System.currentTimeMillis() - start) + "ms");
				break;
			}
		}
		this.orientationReady.set(false);
	}
	
}
