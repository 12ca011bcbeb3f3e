/*
 * Recorder window operations: showing, placing, titling and disposing of the window; reaching its
 * overlay panel and device screen component; drawing temporary rectangles, arrows and sights; and
 * setting the closing listener, injector and analog recording. Several members take or return
 * Object, so callers must know the concrete types they exchange.
 */
package com.torlelin.device;

import com.torlelin.recorder.Recorder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface RecorderWindow extends Recorder {

	ScreenOverlay getPanel();

	boolean isVisible();

	Dimension getSize();

	Point getLocationOnScreen();

	void setStatusMessage(String message);

	void toFront();

	void displayTmpRectangle(Rectangle area);

	double displayTmpArrow(java.awt.Point point1, java.awt.Point point2, boolean multi, boolean drag);

	void displayTmpSight(java.awt.Point point, int stepDistance, int duration);

	void setTitle(String string);

	void dispose();

	JComponent getDeviceScreen();

	void setAlwaysOnTop(boolean alwaysOnTop);

	Object getMultiplierSwitch();

	Object getDialog();

	Object getScreenListener();

	void setLocation(Point location);

	void setLocationByPlatform(boolean locationByPlatform);

	void setClosingListener(Device closedListener);

	void setVisible(boolean open);

	void setInjector(Object click, Object stepDistance);

	void setAnalogRecording(boolean value);

	String getTitle();

}
