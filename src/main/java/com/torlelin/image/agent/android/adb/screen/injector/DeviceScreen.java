package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.HardwareKey;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

/**
 * The screen of an Android device as the agent drives it: the input injector (cursor), the capture
 * thread and its options, and the key and touch events sent to the device.
 */
public interface DeviceScreen {
	ScreenInjector getCursor();

	ScreenCaptureThread getState();

	void setMirrored(boolean flipped);

	Dimension getPreferredSize();

	ScreenFrame getScreenshot(boolean applyTransforms);

	boolean isLandscape();

	void setLocked(boolean locked);

	void close();

	boolean tap(int x, int y, boolean skipPixelRemapping);

	boolean onMotionEvent(HardwareKey e);

	boolean onTrackballEvent(HardwareKey e);

	boolean sendKeyEvent(KeyEvent event);

	String getKeyCharacter(KeyEvent e);

	void sendTouch(boolean create, int sw, int sh, DeviceLogger logger, AndroidDevice device);

	void renderFrame(ScreenCaptureThread newScreenshotCapture, boolean discardRotation, Rotation configurationTransform,
			Rotation screenshotTransform, double scroll);

	Screen getScreen(boolean applyTransforms);

	Object getHandle();
}
