/*
 * Read-only view of one captured screen: its image, size, name, owning device, timestamp and
 * index.
 */
package com.torlelin.device.screen;

import com.torlelin.image.DeviceControl;

import java.awt.image.BufferedImage;

public interface Screen
{
	BufferedImage getImage();

	String getName();

	int getHeight();

	int getWidth();

	DeviceControl getDevice();

	long getTimestamp();

	int getIndex();

	public Screen self();
}
