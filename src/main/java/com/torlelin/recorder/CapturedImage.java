/*
 * Bundles a screenshot with its source device kind and an optional UI overlay; a width or height
 * of -1 means unset.
 */
package com.torlelin.recorder;

import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.imagestudio.model.DeviceKind;

import java.awt.image.BufferedImage;

public class CapturedImage
{
	
	public BufferedImage image;
	public DumpTreeOverlay screenView = null;
	public DeviceKind originator;
	public int width = -1;
	public int height = -1;

}
