/*
 * Declares the operations a controller offers for one Android device. These cover touch input
 * (taps, holds, drags, swipes, multi-point gestures), key events and typed text, app checks and
 * launch, element lookup and region capture, shell commands, and screen-stream settings such as
 * quality, scale, frame rate and density. Only the contract lives here; how each call reaches the
 * device and what its boolean or OperationResult result means depends on the implementing class.
 */
package com.torlelin.device.android;

import com.torlelin.device.AndroidKeyStroke;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

public interface DeviceControl {
	public boolean isAppInstalled(String packageName);
	public String getDeviceName();
	public void terminate();
	public boolean tap(int x, int y);
	/**
	 * Members written without the public modifier are still public, as is every method declared in
	 * an interface.
	 */
	boolean tapAndHold(int x, int y, long waitTime);
	boolean tapAndHoldAt(int x, int y, long waitTime);
	public boolean touchDown(int x, int y);
	public boolean setTouchState(int x, int y, boolean isDown);
	public boolean touchUp(int x, int y);	
	boolean dragTo(int x, int y, boolean isMouseDown);
	public boolean touchMove(int x, int y);
	public boolean swipeTo(int x, int y, boolean isMouseDown);

	public String getOsVersion();

	void performGesture(Point p1, Point p2, Point d1, Point d2, int numSteps);

	public boolean swipe(int x, int y, int x2, int y2, long numSteps);
	boolean captureRegion(long id, int x, int y, int width, int height, long timestamp, boolean imageDiff, Dimension imageSize);
	// bounds of the element found by the given locator and index
	Rectangle findElementBounds(String by, String param, int index, boolean ignoreCase, boolean precise, String startApp);
	public boolean startApp(String packageName);
	public boolean applyConfig(AndroidKeyStroke keyStroke2, boolean add, int index);
	public boolean isLocked();
	public boolean handleCommand(AndroidKey cmd);
	public void waitForIdle();
	void setSensor(boolean mode, boolean x, int i, int j, int k);
	public String executeShell(String ... cmd);
	public void typeText(String text, int elementIndex, boolean isClearExistingText);
	void setBlockList(BlockInstractions blockInstractions);
	public void setKeepAwake(boolean keepAwake);
	public void bringToFront();
	public String getCurrentScreenInfo();
	OperationResult runAction(String type, int x, int y, int dx, int dy, String data);
	OperationResult runActionAsync(String type, int x, int y, int dx, int dy, String data);
	public boolean pressKeyEvent(KeyEvent event);
	
	void setQuality(int quality);
	void setScale(int scale);
	void setFrameRate(int frameRate);
	void setDensity(int density);
	public void setVerbose(boolean enable);
	
}
