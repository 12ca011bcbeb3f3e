/*
 * Declares the input and screen contract for one Android device screen. It joins frame capture
 * from ScreenSource, command execution from CommandRunner and screen mode setting with touches,
 * gestures, text entry, device properties, monitors and automator element lookup. Its only default
 * method, clickWithDelay, is built from click, so implementations supply the abstract members.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.ScreenModeSetter;
import com.torlelin.device.android.AutomatorWebElement;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.device.android.ScreenSource;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;

public interface ScreenInjector extends ScreenSource, CommandRunner, ScreenModeSetter {
	void touchMove(int x, int y);

	void pinch(boolean zoomIn, boolean matchParent, int x, int y, int distance);

	String getDeviceTime();

	void sendText(String text, int millis, boolean enterBefore);

	String getDeviceProperty();

	void setDeviceProperty(String property);

	void setQuality(int value);

	Dimension getScreenSize();

	boolean touchDownChecked(int x, int y, boolean flag);

	boolean touchUpChecked(int x, int y, boolean flag);

	void swipe(int startX, int startY, int endX, int endY, int duration, long downTime, boolean useSubIntervals,
			Dimension dim);

	void setRefreshRate(int rate);

	void startBatteryMonitor(boolean isMonitorBattery);

	void resetScreen();

	String getScreenInfo();

	boolean isActivityRestricted(String restrict);

	void doubleClick(int x, int y, long downTime);

	void click(int x, int y);

	/**
	 * A click followed by a pause of delayMillis before the next input.
	 */
	default void clickWithDelay(int x, int y, int delayMillis) {
		// The pause starts only after click returns, so a delay of 500 holds the caller about half
		// a second before its next input.
		click(x, y);
		com.torlelin.utils.ThreadUtils.sleep(delayMillis);
	}

	void longClick(int x, int y, int timeToHold);

	void setFrameRate(int value);

	void touchDown(int x, int y);

	OperationResult sendTextToElement(UiNode node, String[] args);
	
	OperationResult swipeTextOnElement(UiNode node, String[] args);

	String getScreenState();
	
	void startScreenMonitor();
	
	/**
	 * stopMonitor and checkConnection have the same public signatures as in AbstractInjector, so a
	 * subclass of it that implements this interface inherits both.
	 */
	void stopMonitor();

	void checkConnection();
	
	void setFlickSwipe(boolean swipe);
	
	void sendKeyboardText(String text);
	
	void setBlockInstructions(BlockInstractions bi);
	
	boolean isAppInstalled(String packageName);

	void startAutomator(Boolean monitor, boolean newAutomator);
	
	void close();
	
	void flickSwipe(int startX, int startY, int endX, int endY, int segments);
	
	void touchUp(int x, int y);
	
	String getScreenOrientation();

	@Override
	String execute(String... args);
	
	AutomatorWebElement findElement(String id, String using, int index);
}
