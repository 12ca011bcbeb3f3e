package com.torlelin.device.screen;

import com.torlelin.device.Device;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.deviceactions.ActionEventBuilder;
import com.torlelin.imagestudio.input.events.DeviceMouseEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public abstract class AbstractScreenStream implements ScreenProvider {

	private static final Logger log = Logger.getLogger(AbstractScreenStream.class);

	/**
	 * The device is held weakly, so getDevice and getPhysicalScreenSize can return null or fail once the
	 * device is collected.
	 */
	private final WeakReference<Device> deviceRef;
	private final ScreenEventHandler screenHandler;
	private final DisplayListener displayListener;

	private final Object enableLock = new Object();
	private volatile boolean enabled;

	/**
	 * Written by ScreenEventHandler on connection events; volatile so input handlers see the
	 * latest value without a lock.
	 */
	volatile boolean connected;

	/**
	 * Guards screen (while enabled) 
	 */
	private final Object screenLock = new Object();
	
	private volatile ScreenFrame currentScreenData;
	private volatile BufferedImage rotatedImage;
	private volatile BufferedImage scaledImage;

	public AbstractScreenStream(Device device) {
		deviceRef = new WeakReference<Device>(device);
		displayListener = new DisplayListener(this);
		screenHandler = new ScreenEventHandler(this);
	}

	public BufferedImage getScaledImage() {
		// not syncing on purpose
		return scaledImage;
	}
	
	public BufferedImage getRotatedImage() {
		// not syncing on purpose
		return rotatedImage;
	}

	public ScreenFrame getCurrentScreenData() {
		// not syncing on purpose
		return currentScreenData;
	}
	
	public ScreenFrame getScreenData(boolean dummy) {
		// not syncing on purpose
		return getCurrentScreenData();
	}
	
	/**
	 * This method should return the device's screen size.
	 */
	@Override
	public Dimension getPhysicalScreenSize() {
		return deviceRef.get().getPhysicalScreenSize();
	}

	/**
	 * Does nothing unless streaming is enabled. The listener is removed and the cached frames are
	 * cleared before onStop runs.
	 */
	public final void shutDown() {
		synchronized (enableLock) {
			if (!enabled) {
				return;
			}
			enabled = false;

			// Cleared images make toDevicePoint return null until a new frame arrives.
			ScreenListenerManager.INSTANCE.removeListener(getDevice(), displayListener);

			currentScreenData = null;
			rotatedImage = null;
			scaledImage = null;

			onStop();
		}
	}

	public final void startStreaming() {
		synchronized (enableLock) {
			if (enabled) {
				return;
			}

			// Removing this listener across all devices first ensures it is never registered twice
			// or for an old device.
			ScreenListenerManager.INSTANCE.removeListener(null, displayListener);
			ScreenListenerManager.INSTANCE.addListener(getDevice(), displayListener, screenHandler);

			onStart();
			// enabled is set only after onStart returns, so frames that arrive during onStart are
			// dropped by updateScreen.
			enabled = true;
		}
	}

	/**
	 * Returns true if screen streaming enabled
	 */
	public final boolean isEnabled() {
		synchronized (enableLock) {
			return enabled;
		}
	}

	/**
	 * Force refresh screen using cached display data without taking a new 
	 * frame data.
	 */
	public final void forceRefresh() {
		
		/*
		 * don't lock-guard the entire block, object might have changed
		 * in the meantime.
		 */
		if (currentScreenData != null) {
			updateScreen(currentScreenData, true);
		}
	}
	
	public final boolean isConnected() {
		return connected;
	}

	/**
	 * Converts a viewSizePoint to device point
	 * @param viewSizePoint
	 * @return device point or null if no screen data is available
	 */
	public final Point toDevicePoint(Point viewSizePoint) {
		if (scaledImage == null) {
			return null;
		}
		
		int x = viewSizePoint.x;
		int y = viewSizePoint.y;

		// With null, the scale comes from the current frame, which a concurrent shutDown can clear
		// after the scaledImage check.
		final double scaleFactor = computeScale(null);
		// View coordinates are divided by the scale; with a scale of 0.5, the view point (100, 50)
		// becomes (200, 100).
		int dx = (int) (x / scaleFactor);
		int dy = (int) (y / scaleFactor);

		switch (calculateRotation(new Dimension(currentScreenData.image.getWidth() , currentScreenData.image.getHeight()))) {
			case _0:
				break;
			// The view image was rotated, so axes swap here. On a 1080x1920 source, (500, 300)
			// maps to (300, 1920-500) = (300, 1420).
			case _90:
				//down
				int temp = dx;
				dx = dy;
				dy = currentScreenData.image.getHeight() - temp;
				break;
			case _270:
				//up
				int temp2 = dx;
				dx = currentScreenData.image.getWidth() - dy;
				dy = temp2;
				break;
			case _180:
				dx = currentScreenData.image.getWidth() - dx;
				dy = currentScreenData.image.getHeight() - dy;
				break;
		}

		return new Point(dx, dy);
	}
	
	/**
	 * Tries to handle the given input event
	 * @param event
	 * @return true if event was handled, false if not handled/ignored
	 */
	public final boolean handleInputEvent(DeviceMouseEvent event) {
		if (!isEnabled() || isInputConsumed(event) || !isConnected()) {
			return false;
		}
		// performAction returns -1 when the action was not carried out, and that is reported as
		// not handled.
		return performAction(new ActionEventBuilder(getDevice(), event , this)) != -1;
	}

	/**
	 * Tries to handle the given mouse event
	 * @param event
	 * @return true if event was handled, false if not handled/ignored
	 */
	public final boolean handleMouseEvent(MouseEvent event) {
		if (!isEnabled() || isInputConsumed(event) || !isConnected()) {
			return false;
		}
		
		// Unlike the other handlers, mouse events are converted to device coordinates first; the
		// point is null when no frame is available.
		return performAction(new ActionEventBuilder(getDevice(), event , this).
				setPoint(toDevicePoint(event.getPoint()))) != -1;
	}

	/**
	 * Tries to handle the given key event
	 * @param event
	 * @return true if event was handled, false if not handled/ignored
	 */
	public final boolean handleKeyEvent(KeyEvent event) {
		// Every condition is evaluated before the check, so isInputConsumed and supportsKeyInput
		// always run, even when disabled.
		boolean enabled = isEnabled();
		boolean inputConsumed = isInputConsumed(event);
		boolean supportsKeyInput = supportsKeyInput();
		boolean connected = isConnected();
		
		if (!enabled || inputConsumed || !supportsKeyInput || !connected) {
			return false;
		}

		return performAction(new ActionEventBuilder(getDevice(), event , this)) != -1;
	}

    private long performAction(ActionEventBuilder actionEventBuilder) {
        return actionEventBuilder.execute();
    }


	/**
	 * Returns device (weak reference)
	 */
	public final synchronized Device getDevice() {
		return deviceRef.get();
	}
	



	/**
	 * Return true if the device supports key input events
	 */
	protected abstract boolean supportsKeyInput();
	
	/**
	 * Return true if the given input event should be ignored
	 */
	protected boolean isInputConsumed(InputEvent event) {
		return false;
	}
	
	/**
	 * Returns true if frame should be ignored
	 * @param data screen data
	 */
	protected boolean isFrameIgnored(ScreenFrame data) {
		return false;
	}
	
	/**
	 * This method is called after a connection is established/terminated.
	 * @param connected
	 */
	protected void onConnectionChange(boolean connected) {
	}

	/**
	 * Triggered only after start and until shutdown, called with the
	 * rotated and scaled frame. 
	 */
	protected abstract void onFrameReady(BufferedImage image);
	
	/**
	 * This method returns fixed zoom scale (if available) so base 
	 * defaultRatio/size/rotation can be ignored. 
	 * @param size 
	 * @return null by default
	 */
	protected Double getFixedScale(Dimension size) {
		return null;
	}
	
	/**
	 * This returns target dimensions for the given frame. 
	 * <code>null</code> means no restriction.
	 */
	protected Dimension getTargetDimension() {
		return null;
	}

	/**
	 * Returns the rotation mode
	 */
	protected Rotation getRotationMode() {
		return Rotation._0;
	}

	/**
	 * Called on start streaming.
	 */
	protected void onStart() {
	}

	/**
	 * Called on stop streaming.
	 */
	protected void onStop() {
	}

	final void updateScreen(final ScreenFrame newData, final boolean force) {
		/*
		 * This method is called from different threads, synchronized as 
		 * a precaution.
		 */
		synchronized (screenLock) {
			
			// A forced refresh skips the enabled and ignored-frame checks, so it can recompose a
			// frame after shutDown if that frame was read beforehand.
			if (!force) {
				if (!enabled || isFrameIgnored(newData)) {
					return;
				}
			}
			
			/*
			 * Keep the original frame so it can be composed again on a
			 * forced refresh.
			 */
			currentScreenData = newData;
			
			BufferedImage image = newData.image;

			// rotation
			Rotation rotation = calculateRotation(new Dimension(image.getWidth() ,image.getHeight()));

			// If rotation fails, the unrotated image is kept and the method carries on instead of
			// dropping the frame.
			try {
				image = ImageUtils.rotate(image, rotation);
			} catch (Exception e) {
				log.error("Cannot apply image rotation");
			}

			rotatedImage = image;

			
			// scale
			Dimension originalSize = new Dimension(image.getWidth(), image.getHeight());
			Double scale = computeScale(originalSize);
			
			// Scaling is skipped for a scale of 1 or less than or equal to 0; for example 0.5 fits
			// a 1080x1920 frame into 540x960.
			if (scale > 0 && scale != 1) {
				// apply scaling
				try {
					image = ImageUtils.fitInto(image, 
							(int) (originalSize.getWidth() * scale), (int) (originalSize.getHeight() * scale));
				} catch (Exception e) {
					log.error("Cannot apply image ratio", e);
				}
			} 
			scaledImage = image;
			
			onFrameReady(image);
		}
	}

	/**
	 * The result is based on the frame shape, not only the mode: a landscape frame in modes 0 or
	 * 180 gives 90, and a portrait frame in modes 90 or 270 gives 270. In every other case it is
	 * 0, so 180 is never returned.
	 */
	private Rotation calculateRotation(Dimension originalSize) {
		Rotation rot = getRotationMode();

		if((rot == Rotation._90  || rot == Rotation._270) && originalSize.getWidth() < originalSize.getHeight()) {
			return  Rotation._270 ;
		}
		if((rot == Rotation._0 || rot == Rotation._180) && originalSize.getWidth() > originalSize.getHeight()) {
			return Rotation._90;
		}
		return Rotation._0;
	}

	/**
	 * Returns the scale currently being applied.
	 * @param originalSize if null, the current screen data is used 
	 * (with its rotation) to compute the original size
	 * @return computed scale (set to 1.0 if no scale  available)
	 */
	public double computeScale(Dimension originalSize) {
		// Requires a current frame; with none, currentScreenData is null and this throws. The
		// rotated size swaps width and height for 90 and 270.
		if (originalSize == null) {
			int width = currentScreenData.getWidth();
			int height = currentScreenData.getHeight();

			Rotation rot = calculateRotation(new Dimension(width , height));
            originalSize = switch (rot) {
                case _270, _90 -> new Dimension(height, width);
                default -> new Dimension(width, height);
            };
        }

		// A fixed scale overrides the target dimension entirely.
		Double fixedScale = getFixedScale(originalSize);
		if (fixedScale != null) {
			return fixedScale;
		}
		
		Dimension targetDimension = getTargetDimension();
		if (targetDimension == null) {
			return 1d;
		}
		
		// With a 540x960 target and a 1080x1920 image, wh = wv = 0.5. A zero image width or height
		// gives infinity or NaN here.
		final double wh = (double) targetDimension.width / originalSize.width;
		final double wv = (double) targetDimension.height / originalSize.height;
		
		// A non-positive target side means that side is unrestricted: only the other ratio is
		// used, and 1 is used when neither is positive.
		if (wh > 0) {
			if (wv < 0) {
				return wh;
			}
			/*
			 * keep original image proportions, this value 
			 * should never exceed 1, unless target size is 
			 * bigger than the image size
			 */
			return Math.min(wh, wv);
		}
		
		if (wv > 0) {
			return wv;
		}

		return 1d;
	}

	@Override
	public Screen getScreen(boolean fromCache) {
		return this.getScreenData(fromCache);
	}
}
