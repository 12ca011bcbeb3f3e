package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.ScreenModeSetter;
import com.torlelin.device.android.AutomatorWebElement;
import com.torlelin.device.android.CommandRunner;
import com.torlelin.device.android.ScreenSource;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;

/**
 * Device screen control: touch and gesture input, capture settings, screen state and element
 * lookup.
 */
public interface ScreenInjector extends ScreenSource, CommandRunner, ScreenModeSetter {
	void touchMove(int x, int y);

	/**
	 * down and up choose whether the press, the release or both are sent at x, y.
	 */
	void touchAt(boolean down, boolean up, int x, int y, int i);

	String getStatusText();

	void connect(String host, int port, boolean flag);

	String getDeviceProperty();

	void setDeviceProperty(String property);

	void setQuality(int value);

	Dimension getScreenSize();

	boolean touchDown(int x, int y, boolean flag);

	boolean touchUp(int x, int y, boolean flag);

	/**
	 * The capture area starts at startX, startY with the given width and height, and frames are
	 * taken at the given quality and sleep interval.
	 */
	void startCapture(int startX, int startY, int cropedWidth, int height,
			int quality, long sleepTime, boolean videoMode,
			Dimension cameraResolution);

	void setRotation(int rotationAngle);

	void setScreenOn(boolean on);

	void resetScreen();

	String getScreenInfo();

	boolean hasFeature(String feature);

	void longPress(int x, int y, long timeout);

	void setSize(int screenWidth, int screenHeight);

	void flick(int direction, int startPoint, int length);

	void setFrameRate(int value);

	void setOffset(int offsetHorizontal, int offsetVertical);

	OperationResult performOnNode(UiNode node, String[] args);
	
	OperationResult queryNode(UiNode node, String[] args);

	String getScreenState();
	
	/**
	 * Paired with stopMonitor. checkConnection depends on the monitor started here.
	 */
	void startScreenMonitor();
	
	void stopMonitor();

	void checkConnection();
	
	void setFlickSwipe(boolean swipe);
	
	void setSecurityMode(String securityMode);
	
	void setBlock(BlockInstractions bi);
	
	boolean isReady(String packageName);

	void setEnabled(Boolean value, boolean force);
	
	void close();
	
	void swipe(int startX, int startY, int endX, int endY, int time);
	
	void setPosition(int x, int y);
	
	String getScreenOrientation();

	@Override
	String execute(String... args);
	
	AutomatorWebElement findElement(String id, String using, int index);
}
