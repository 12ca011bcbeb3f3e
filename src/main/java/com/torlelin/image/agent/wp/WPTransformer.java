package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.UiNode;

import java.awt.image.BufferedImage;

/**
 * Orientation mapping: rotates screenshots and rewrites commands and element bounds in place,
 * including children when deep is true.
 */
interface WPTransformer {
	public BufferedImage rotateImage(BufferedImage image);
	
	public void transformCommand(WPCommandData command);
	
	public void transformElement(UiNode element, boolean deep);
}
