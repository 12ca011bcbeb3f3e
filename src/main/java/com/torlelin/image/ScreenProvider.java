/*
 * Contract that supplies a screen, with or without the status bar, and the physical screen size.
 */
package com.torlelin.image;

import java.awt.Dimension;

import com.torlelin.device.screen.Screen;

public interface ScreenProvider {
	abstract Screen getScreen(boolean includeStatusBar);

	abstract Dimension getPhysicalScreenSize();
	
}
