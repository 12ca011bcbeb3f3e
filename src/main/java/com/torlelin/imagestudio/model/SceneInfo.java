/*
 * Read-only view of a screen capture: file, image, dump object, zoom, device kind and size.
 */
package com.torlelin.imagestudio.model;

import java.awt.image.BufferedImage;
import java.io.File;

public interface SceneInfo {
	File getFile();	
	BufferedImage getImage();
	Object getScreenDump();
	double getZoomFactor();
	DeviceKind getOriginator();
	int getWidth();
	int getHeight();	
}
